/*
 * Adds a client-only `/remotepose` command, and a side panel of sliders that edits the pose object
 * from `RemotePose.current()` while the world stays visible. The command exists only when
 * `REMOTE_POSE_TUNER` is on, and it opens the screen only while `RemoteItem.holding` is true for
 * the player. Each tab builds one slider per entry of its knob list; dragging or scrolling writes
 * into the pose and marks it unsaved. Each `init` hands the pose and tab flags to `RemoteHand`,
 * and `removed` clears them.
 */
package com.alsalor.sablecleanup.client.remote;

import com.alsalor.sablecleanup.config.SableCleanupConfig;
import com.alsalor.sablecleanup.remote.RemoteItem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;

/**
 * The tuner ({@code /remotepose}). Open, pick a pose, drag until the tool sits
 * where it should, then copy the numbers into Blockbench.
 */
public class RemotePoseScreen extends Screen {
    /**
     * Vertical pixels per slider row; also the gap between the two rows of action buttons.
     */
    private static final int ROW = 18;
    /**
     * Width of the tab row, of each slider and of each button pair; the backdrop is 12 pixels
     * wider.
     */
    private static final int PANEL_W = 170;

    private final RemotePose pose = RemotePose.current();
    private final List<Knob> knobs = new ArrayList<>();
    /**
     * 0 is Held, 1 Raised, 2 Hand; it picks the knob list and the `RemoteHand` flags.
     */
    private int tab;
    /**
     * Set by any slider change and cleared only by Save; it turns the status line yellow.
     */
    private boolean dirty;
    /**
     * One-shot message; any slider change empties it, so the status falls back to "Not saved yet".
     */
    private String note = "";

    @EventBusSubscriber(modid = "sablecleanup", value = Dist.CLIENT)
    public static final class Register {
        @SubscribeEvent
        public static void onRegister(RegisterClientCommandsEvent event) {
            // The config is read once, at command registration, so toggling it later has no effect
            // until commands are registered again.
            if (!SableCleanupConfig.REMOTE_POSE_TUNER.get()) return;
            event.getDispatcher().register(Commands.literal("remotepose")
                    .executes(c -> {
                        Minecraft mc = Minecraft.getInstance();
                        // Returns 1 on success and 0 after sending the failure message, following
                        // Brigadier's result convention.
                        if (mc.player != null && RemoteItem.holding(mc.player)) {
                            // Opened on a later client task rather than inside the command.
                            mc.tell(() -> mc.setScreen(new RemotePoseScreen()));
                            return 1;
                        }
                        c.getSource().sendFailure(Component.literal("Hold the Sable Remote in your main hand first."));
                        return 0;
                    }));
        }
    }

    public RemotePoseScreen() {
        super(Component.literal("Tool position"));
    }

    @Override
    protected void init() {
        knobs.clear();
        int x = 8;
        int y = 8;

        // Tabs.
        String[] names = {"Held", "Raised", "Hand"};
        // Splits the panel into equal tabs with 2-pixel gaps: (170 - 4) / 3 = 55, so three tabs
        // take 3 * 55 + 4 = 169 pixels.
        int w = (PANEL_W - 2 * (names.length - 1)) / names.length;
        for (int i = 0; i < names.length; i++) {
            int t = i;
            Button b = Button.builder(Component.literal(names[i]), b2 -> show(t))
                    .bounds(x + i * (w + 2), y, w, 16).build();
            // The open tab's button is disabled, so it reads as selected and can't rebuild itself.
            addRenderableWidget(b).active = tab != i;
        }
        y += 22;

        // Any tab value other than 0 or 1 falls through to the Hand list.
        List<RemotePose.Knob> list = tab == 0 ? RemotePose.HELD
                : tab == 1 ? RemotePose.RAISED : RemotePose.HAND;
        for (RemotePose.Knob k : list) {
            knobs.add(addRenderableWidget(new Knob(x, y, k)));
            y += ROW;
        }
        y += 4;

        addRenderableWidget(Button.builder(Component.literal("Save"), b -> {
            RemotePose.save(pose);
            dirty = false;
            note = "Saved to config/" + RemotePose.file().getFileName();
        }).bounds(x, y, 84, 16).build());

        addRenderableWidget(Button.builder(Component.literal("Copy numbers"), b -> {
            minecraft.keyboardHandler.setClipboard(pose.describe());
            note = "Copied. Paste them into Blockbench.";
        }).bounds(x + 86, y, 84, 16).build());

        y += ROW;
        addRenderableWidget(Button.builder(Component.literal("Back to the model's"), b -> {
            // After `forget`, this screen's sliders still show the old values; a new screen built
            // from the same tab reads the restored ones.
            RemotePose.forget();
            // A fresh screen, so the sliders read the restored values.
            minecraft.setScreen(new RemotePoseScreen().onTab(tab));
        }).bounds(x, y, 84, 16).build());

        addRenderableWidget(Button.builder(Component.literal("Done"), b -> onClose())
                .bounds(x + 86, y, 84, 16).build());

        // Every `init`, including after a tab switch, republishes the pose; `inspecting` is true
        // for Raised and Hand, and `handTuning` only for Hand.
        RemoteHand.tuning = pose;
        RemoteHand.inspecting = tab != 0;
        RemoteHand.handTuning = tab == 2;
    }

    /** Carries the selected tab over to a fresh screen. */
    private RemotePoseScreen onTab(int tab) {
        // Must be called before `setScreen`, because `init` reads `tab` when the screen opens.
        this.tab = tab;
        return this;
    }

    /**
     * `rebuildWidgets` clears every widget and reruns `init`, which swaps in the new tab's sliders
     * and flags.
     */
    private void show(int tab) {
        this.tab = tab;
        rebuildWidgets();
    }

    @Override
    public void tick() {
        // Closing here leads to `removed`, which undoes the `RemoteHand` state.
        if (minecraft.player == null || !RemoteItem.holding(minecraft.player)) onClose();
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Only the panel gets a backdrop, so the world stays visible.
        g.fill(4, 4, PANEL_W + 12, height - 4, 0x90000000);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        int y = height - 40;
        g.drawString(font, "Scroll a slider to nudge it.", 8, y, 0xA0A0A0);
        g.drawString(font, "Shift finer, Ctrl coarser.", 8, y + 10, 0xA0A0A0);
        // A note outranks the unsaved hint; the colour follows `dirty` alone, so "Copied." shows
        // yellow while changes are unsaved, and green after Save.
        String status = !note.isEmpty() ? note : dirty ? "Not saved yet" : "";
        g.drawString(font, Component.literal(status).withStyle(dirty ? ChatFormatting.YELLOW : ChatFormatting.GREEN),
                8, y + 22, 0xFFFFFF);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        for (Knob k : knobs) {
            if (k.isMouseOver(mouseX, mouseY)) {
                // Shift wins when both modifiers are held; Ctrl gives ten ordinary steps.
                float step = hasShiftDown() ? k.knob.fine()
                        : hasControlDown() ? k.knob.step() * 10f : k.knob.step();
                // `signum` makes each notch move exactly one step whatever the scroll magnitude;
                // `set` then clamps and snaps to the fine step.
                k.set(pose.get(k.knob.key()) + (float) Math.signum(scrollY) * step);
                return true;
            }
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void removed() {
        // Resets all three fields so the hand stops using the tuning pose once the screen is gone.
        RemoteHand.tuning = null;
        RemoteHand.inspecting = false;
        RemoteHand.handTuning = false;
        super.removed();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /** One labelled slider. */
    private final class Knob extends AbstractSliderButton {
        /**
         * The descriptor giving this slider's key, range, steps and label.
         */
        final RemotePose.Knob knob;

        Knob(int x, int y, RemotePose.Knob knob) {
            super(x, y, PANEL_W, 16, Component.empty(), 0);
            this.knob = knob;
            sync();
        }

        void set(float v) {
            // Clamps, then snaps to the fine step: with fine 0.01, 0.337 becomes round(33.7) *
            // 0.01 = 0.34.
            v = Mth.clamp(v, knob.min(), knob.max());
            // Snap to the knob's fine step.
            pose.set(knob.key(), Math.round(v / knob.fine()) * knob.fine());
            dirty = true;
            note = "";
            sync();
        }

        private void sync() {
            // Maps the pose value onto the slider's 0 to 1 position: min -2, max 2 and value 1
            // give 3 / 4 = 0.75.
            value = (pose.get(knob.key()) - knob.min()) / (knob.max() - knob.min());
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            float v = pose.get(knob.key());
            // Shows three decimals: 0.12345 becomes round(123.45) / 1000 = 0.123.
            setMessage(Component.literal(knob.label() + ": " + (Math.round(v * 1000f) / 1000f)));
        }

        @Override
        protected void applyValue() {
            // The inverse of `sync`, but dragging snaps to the coarser `step`: range 0 to 1, step
            // 0.1, position 0.437 gives round(4.37) * 0.1 = 0.4.
            float raw = knob.min() + (float) value * (knob.max() - knob.min());
            float v = Math.round(raw / knob.step()) * knob.step();
            pose.set(knob.key(), Mth.clamp(v, knob.min(), knob.max()));
            dirty = true;
            note = "";
        }
    }
}
