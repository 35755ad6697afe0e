/*
 * Registers a hud layer that is drawn above the vanilla crosshair and, each frame, shows what the
 * remote is doing. Each frame, render reads RemoteClient to pick one of four cases (pasting,
 * carrying, focused on a sublevel, nothing focused). Each case gives a name, a detail line and a
 * list of key hints. Positions come from the BoxLayout returned by RemoteStyle.hud(), which is
 * placed to the current gui size before any element is read. The draw and hints helpers then push
 * bottom-anchored elements down with drop. The raised method reuses the same layout to draw text
 * supplied by its caller, and shownAt and wasActive together hold back the hint row after the hud
 * turns on.
 */
package com.alsalor.sablecleanup.client.remote;

import com.alsalor.sablecleanup.client.SableCleanupKeyMappings;
import com.alsalor.sablecleanup.client.box.BoxDraw;
import com.alsalor.sablecleanup.client.box.BoxElement;
import com.alsalor.sablecleanup.client.box.BoxLayout;
import com.alsalor.sablecleanup.network.RemotePayloads;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * Draws the remote's hud layer: the name and details of what it is focused on, and the key hints.
 */
@EventBusSubscriber(modid = "sablecleanup", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class RemoteHud {
    /** When the hud came on, used to hold the hint row back for a while. */
    private static long shownAt;

    /**
     * The previous frame's active flag, so shownAt is stamped only on the frame the remote goes
     * from inactive to active.
     */
    private static boolean wasActive;

    private RemoteHud() {
    }

    @SubscribeEvent
    public static void onRegisterLayers(RegisterGuiLayersEvent event) {
        // The layer id is sablecleanup:remote, and its renderer is the render method below.
        event.registerAbove(VanillaGuiLayers.CROSSHAIR, ResourceLocation.fromNamespaceAndPath("sablecleanup", "remote"),
                RemoteHud::render);
    }

    /**
     * One hint: the name of a key as shown to the player, and the action word drawn after it.
     */
    public record Hint(String key, String what) {
    }

    private static void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        boolean active = RemoteClient.active();
        // This edge check comes before the hideGui return, so the delay clock also starts while
        // the gui is hidden.
        if (active && !wasActive) {
            shownAt = System.currentTimeMillis();
        }
        wasActive = active;
        if (!active || mc.options.hideGui) {
            return;
        }
        // With no layout loaded nothing is drawn; place sets every element's position for this
        // frame's gui width and height before any get call.
        BoxLayout hud = RemoteStyle.hud();
        if (hud == null) {
            return;
        }
        hud.place(g.guiWidth(), g.guiHeight());

        List<Hint> hints = new ArrayList<>();
        // Mouse buttons are spelled out, and the fallback is used only when the key's translated
        // name is empty.
        String use = mouse(mc.options.keyUse, "Right-click");
        String attack = mouse(mc.options.keyAttack, "Left-click");
        String sneak = mc.options.keyShift.getTranslatedKeyMessage().getString();
        String turn = SableCleanupKeyMappings.REMOTE_TURN.getTranslatedKeyMessage().getString();
        String name = "";
        String detail = "";
        // A color of -1 means no override, so draw uses the element's own color instead.
        int nameColor = -1;
        int detailColor = -1;

        // Pasting wins over any focus. For example, a clip size of 3,4,5 with pasteOk false gives
        // the detail "3 x 4 x 5  too far" in the booted color, and an empty clipName shows as
        // "your copy".
        if (RemoteClient.pasting) {
            name = "Pasting " + (RemoteClient.clipName.isEmpty() ? "your copy" : RemoteClient.clipName);
            nameColor = RemoteStyle.color("legend-paste", 0xF6D32D);
            if (RemoteClient.clipSize != null) {
                detail = RemoteClient.clipSize.getX() + " x " + RemoteClient.clipSize.getY() + " x " + RemoteClient.clipSize.getZ()
                        + (RemoteClient.pasteOk ? "" : "  too far");
                if (!RemoteClient.pasteOk) {
                    detailColor = RemoteStyle.color("legend-booted", 0xFF6060);
                }
            }
            hints.add(new Hint(use, "paste"));
            hints.add(new Hint(turn, "turn"));
            hints.add(new Hint(attack, "done"));
        } else {
            ClientSubLevel focus = RemoteClient.focus();
            if (focus != null) {
                RemotePayloads.Info info = RemoteClient.infoFor(focus.getUniqueId());
                boolean carrying = RemoteClient.carry != null;
                // While carrying, the name gets a "Holding " prefix and the carry color, and the
                // detail shows the distance instead of the owner.
                name = (carrying ? "Holding " : "") + RemoteClient.name(focus);
                if (carrying) {
                    nameColor = RemoteStyle.color("legend-carry", 0xFFA348);
                }
                List<String> parts = new ArrayList<>();
                if (carrying) {
                    // The carry distance is rounded to whole blocks, so 4.6 shows as "5 blocks
                    // away".
                    parts.add(Math.round(RemoteClient.carry.distance) + " blocks away");
                } else if (info != null && !info.owner().isEmpty()) {
                    parts.add("by " + info.owner());
                }
                if (info != null) {
                    // Booted outranks frozen, so at most one of the two is shown and it sets the
                    // detail color; Guarded is added on its own, so "by X  Frozen  Guarded" is
                    // possible.
                    if (info.booted()) {
                        parts.add("Booted");
                        detailColor = RemoteStyle.color("legend-booted", 0xFF6060);
                    } else if (info.frozen()) {
                        parts.add("Frozen");
                        detailColor = RemoteStyle.color("legend-frozen", 0x7FB5FF);
                    }
                    if (info.guarded()) {
                        parts.add("Guarded");
                    }
                }
                detail = String.join("  ", parts);
                if (carrying) {
                    hints.add(new Hint("Scroll", "closer/farther"));
                    hints.add(new Hint(turn, "turn"));
                    hints.add(new Hint(attack, "freeze here"));
                    // The drop hint names the use key only when the carry was tapped; otherwise it
                    // reads "Let go".
                    hints.add(new Hint(RemoteClient.carry.tapped ? use : "Let go", "drop"));
                } else {
                    // A frozen focus gets no grab hint, and its attack hint flips to unfreeze.
                    boolean frozen = info != null && info.frozen();
                    if (!frozen) {
                        hints.add(new Hint(use, "grab"));
                    }
                    hints.add(new Hint(attack, frozen ? "unfreeze" : "freeze"));
                    hints.add(new Hint(sneak + "+" + use, "buttons"));
                }
            } else {
                // With no focus, only the sneak plus use hint is listed, and name and detail stay
                // empty, so draw skips them.
                hints.add(new Hint(sneak + "+" + use, "buttons"));
            }
        }

        // A non-empty tool status replaces whatever detail was chosen above; it uses the booted
        // color only when bad, and otherwise falls back to the element's color.
        if (!ToolStatus.current().isEmpty()) {
            detail = ToolStatus.current();
            detailColor = ToolStatus.bad() ? RemoteStyle.color("legend-booted", 0xFF6060) : -1;
        }

        draw(g, hud, "info-name", name, nameColor);
        draw(g, hud, "info-detail", detail, detailColor);

        // The hint row only shows once the hud has been up for twice the Notification Display Time.
        if (System.currentTimeMillis() - shownAt > 2000.0 * mc.options.notificationDisplayTime().get()) {
            // For example, a notification display time of 5.0 holds the hints back for 10000 ms
            // after shownAt.
            hints(g, hud, hints);
        }
    }

    /**
     * The same hud with a given name, detail and hints. The detail is wrapped to the width of its
     * element, and the name and detail are lifted by however many extra lines it wraps to, while the
     * hint row stays where it is.
     */
    public static void raised(GuiGraphics g, String name, int nameColor, String detail, List<Hint> hints) {
        // Unlike render, this does not check RemoteClient.active() or the hint delay, so hints are
        // drawn at once.
        Minecraft mc = Minecraft.getInstance();
        if (mc.options.hideGui) {
            return;
        }
        BoxLayout hud = RemoteStyle.hud();
        if (hud == null) {
            return;
        }
        hud.place(g.guiWidth(), g.guiHeight());

        BoxElement d = hud.get("info-detail");
        List<String> lines = new ArrayList<>();
        if (d != null && !detail.isEmpty()) {
            // The wrap width is the element width divided by its text scale, with a floor of 60;
            // for example, w 200 and ts 2 wrap at 100 font units.
            for (FormattedCharSequence line : mc.font.split(Component.literal(detail), Math.max(60, Math.round(d.w() / d.ts())))) {
                StringBuilder sb = new StringBuilder();
                // Each wrapped line is flattened back to its code points as a plain string, and
                // its style is dropped.
                line.accept((index, style, cp) -> {
                    sb.appendCodePoint(cp);
                    return true;
                });
                lines.add(sb.toString());
            }
        }
        // The line step is 11 scaled by the detail element's text scale, or a plain 11 when there
        // is no detail element.
        int step = d == null ? 11 : Math.round(11 * d.ts());
        // For example, 3 wrapped lines at scale 1 give up = 22, so the last line lands where a
        // single detail line would.
        int up = Math.max(0, lines.size() - 1) * step;

        g.pose().pushPose();
        g.pose().translate(0, -up, 0);
        draw(g, hud, "info-name", name, nameColor);
        // Every line is drawn at the same element position, and the pose moves down one step after
        // each; hints are drawn after the pop, so they are not lifted.
        for (int i = 0; i < lines.size(); i++) {
            draw(g, hud, "info-detail", lines.get(i), -1);
            g.pose().translate(0, step, 0);
        }
        g.pose().popPose();
        hints(g, hud, hints);
    }

    /** What an input is named right now, with the mouse buttons spelled out. */
    public static String key(KeyMapping key, String fallback) {
        return mouse(key, fallback);
    }

    private static void draw(GuiGraphics g, BoxLayout hud, String id, String text, int color) {
        BoxElement e = hud.get(id);
        // A missing element or empty text draws nothing, which is how cases without a name or
        // detail stay blank.
        if (e == null || text.isEmpty()) {
            return;
        }
        g.pose().pushPose();
        g.pose().translate(0, drop(g, hud, e), 0);
        BoxDraw.text(g, e, text, color >= 0 ? color : e.color(BoxDraw.WHITE));
        g.pose().popPose();
    }

    /**
     * How far down a bottom-anchored element is moved so it sits at the bottom of the screen, a little
     * lower still when the player can't be hurt and so has no health bar.
     */
    private static int drop(GuiGraphics g, BoxLayout hud, BoxElement e) {
        // Only elements in the anchor-bottom group are moved; all others keep their layout
        // position.
        if (!e.str("group").equals("anchor-bottom")) {
            return 0;
        }
        MultiPlayerGameMode mode = Minecraft.getInstance().gameMode;
        // The shift is the gap between the layout's bottom and the screen's bottom, plus 14 when
        // the player can't be hurt. For example, gui height 240, h 60 and originY 150 give 30.
        return g.guiHeight() - hud.h - hud.originY() + (mode != null && !mode.canHurtPlayer() ? 14 : 0);
    }

    private static void hints(GuiGraphics g, BoxLayout hud, List<Hint> hints) {
        BoxElement row = hud.get("hints");
        if (row == null || hints.isEmpty()) {
            return;
        }
        BoxElement cap = hud.get("keycap");
        float k = row.ts();
        float kk = cap != null ? cap.ts() : k;
        int keyColor = cap != null ? cap.color(BoxDraw.WHITE) : BoxDraw.WHITE;
        String skin = cap != null ? cap.skin() : null;
        boolean boxed = skin != null && !skin.isEmpty();
        // A keycap with a skin draws a button behind each key, 2 above the text and 8*kk+4 tall,
        // with 3 of padding on each side.
        float pad = boxed ? 3 : 0;
        float space = BoxDraw.textW(" ", k);
        float gap = space * 3;
        // The width starts at minus one gap, so the gap added after the last hint cancels out and
        // the row centers on its visible span.
        float width = -gap;
        for (Hint h : hints) {
            width += BoxDraw.textW(h.key, kk) + pad * 2 + space + BoxDraw.textW(h.what, k) + gap;
        }
        float x = row.x() + (row.w() - width) / 2;
        int y = row.y();
        g.pose().pushPose();
        g.pose().translate(0, drop(g, hud, row), 0);
        for (Hint h : hints) {
            float kw = BoxDraw.textW(h.key, kk);
            if (boxed) {
                BoxDraw.skin(g, skin, "", Math.round(x), y - 2, Math.round(kw + pad * 2),
                        Math.round(8 * kk) + 4, "widget/button");
            }
            BoxDraw.string(g, h.key, x + pad, y, keyColor, shadow(cap), kk);
            // The key advances by its width, both paddings and a single space, matching the width
            // sum above so the centering holds.
            x += kw + pad * 2 + space;
            BoxDraw.string(g, h.what, x, y, row.color(0xB8B8B8), shadow(row), k);
            x += BoxDraw.textW(h.what, k) + gap;
        }
        g.pose().popPose();
    }

    private static boolean shadow(BoxElement e) {
        // A shadow is drawn unless the element exists and sets shadow to false explicitly.
        return e == null || !e.json.has("shadow") || e.bool("shadow");
    }

    private static String mouse(KeyMapping key, String fallback) {
        String name = key.getKey().getName();
        // Left and right mouse buttons are named by their key name, so they read the same whatever
        // the translation says.
        if (name.equals("key.mouse.right")) {
            return "Right-click";
        }
        if (name.equals("key.mouse.left")) {
            return "Left-click";
        }
        String shown = key.getTranslatedKeyMessage().getString();
        return shown.isEmpty() ? fallback : shown;
    }
}
