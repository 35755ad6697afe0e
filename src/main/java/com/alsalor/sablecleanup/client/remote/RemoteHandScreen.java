/*
 * Runs while the held remote is raised: it traces the cursor onto the painted buttons, shows a
 * caption and key hints, and turns clicks into presses. init and removed publish and clear the
 * shared static state in RemoteHand (inspecting, panel, hovered), which the hand renderer reads
 * every frame. render sets hovered first, and mouseClicked acts on that value. tick and the click
 * handlers close the screen through onClose.
 */
package com.alsalor.sablecleanup.client.remote;

import com.alsalor.sablecleanup.client.box.BoxElement;
import com.alsalor.sablecleanup.remote.RemoteItem;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Screen open while the held remote is raised: the cursor aims at the buttons painted on it and
 * clicks press them. Owns no rules; refreshes and executes through {@link RemotePanel}.
 */
public class RemoteHandScreen extends Screen {
    private final RemotePanel panel;

    public RemoteHandScreen(ClientSubLevel target) {
        super(Component.literal("Sable Remote"));
        this.panel = new RemotePanel(target);
    }

    @Override
    protected void init() {
        // Publishing this panel makes RemoteHand raise the remote and paint this panel instead of
        // its passive one.
        RemoteHand.inspecting = true;
        RemoteHand.panel = this.panel;
        panel.ask();
    }

    @Override
    public void removed() {
        RemoteHand.inspecting = false;
        RemoteHand.panel = null;
        // Reset so a later screen does not start with a stale highlighted or clickable button.
        RemoteHand.hovered = null;
        super.removed();
    }

    /** Passes the server's disassemble warning on to the panel. */
    public void onDisassembleWarning(UUID subLevelId, int blocks, int estimateMs) {
        panel.onDisassembleWarning(subLevelId, blocks, estimateMs);
    }

    @Override
    public void tick() {
        panel.tick();
        // Checked before the holding test; the return keeps onClose from running twice in one
        // tick.
        if (panel.done()) {
            onClose();
            return;
        }
        if (minecraft.player == null || !RemoteItem.holding(minecraft.player)) {
            onClose();
        }
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Trace the cursor onto the remote to find the hovered button, with a sound when it changes.
        double mx = minecraft.mouseHandler.xpos() / minecraft.getWindow().getScreenWidth();
        // Window pixels become 0..1 and then clip coordinates with y flipped. For example, the
        // centre of a 1920x1080 window gives 0.5, which maps to (0, 0).
        double my = minecraft.mouseHandler.ypos() / minecraft.getWindow().getScreenHeight();
        String now = RemoteHand.hit(mx * 2 - 1, 1 - my * 2);
        // Plays only when the hover moves onto a different enabled button; moving off a button is
        // silent.
        if (now != null && !Objects.equals(now, RemoteHand.hovered) && panel.enabled(now)) {
            RemoteSounds.play(RemoteSounds.HOVER);
        }
        RemoteHand.hovered = now;

        super.render(g, mouseX, mouseY, partialTick);
        String caption = "";
        String tip = "";
        if (now != null) {
            String capId = "cap-" + now;
            BoxElement cap = RemoteHand.layout().get(capId);
            // Caption order: the panel's dynamic "cap-" text, then the cap element's label, then
            // the button's own label if the caption is still empty.
            caption = RemotePanel.DYNAMIC.contains(capId) ? panel.text(capId)
                    : cap != null ? cap.label() : "";
            BoxElement e = RemoteHand.layout().get(now);
            tip = e != null ? e.tip() : "";
            if (caption.isEmpty() && e != null) {
                caption = e.label();
            }
        }
        List<RemoteHud.Hint> hints = new ArrayList<>();
        if (now != null) {
            hints.add(new RemoteHud.Hint(RemoteHud.key(minecraft.options.keyAttack, "Left-click"), "press"));
        }
        hints.add(new RemoteHud.Hint(RemoteHud.key(minecraft.options.keyUse, "Right-click"), "put down"));
        RemoteHud.raised(g, caption, -1, tip, hints);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // A right click puts the remote down; a left click acts only if render found a hovered
        // button.
        if (button == 1) {
            onClose();
            return true;
        }
        if (button == 0 && RemoteHand.hovered != null) {
            String id = RemoteHand.hovered;
            RemoteHand.press(id);
            // RemoteHand.press runs the visual feedback; the panel's press returns true when the
            // action should close the screen.
            if (panel.press(id)) {
                onClose();
            }
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        // Every close path goes through here, so the close sound always plays.
        RemoteSounds.play(RemoteSounds.CLOSE);
        super.onClose();
    }
}
