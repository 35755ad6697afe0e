package com.alsalor.sablecleanup.client.remote;

import com.alsalor.sablecleanup.client.box.BoxButton;
import com.alsalor.sablecleanup.client.box.BoxDraw;
import com.alsalor.sablecleanup.client.box.BoxElement;
import com.alsalor.sablecleanup.client.box.BoxScreen;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * The remote's panel screen. Its buttons and text slots come from the remote layout and are
 * wired by id to a {@link RemotePanel}, which decides what each shows and does.
 */
public class RemoteScreen extends BoxScreen {
    private final RemotePanel panel;
    private final Map<String, BoxButton> buttons = new HashMap<>();

    public RemoteScreen(ClientSubLevel target) {
        super("remote", Component.literal("Sable Remote"));
        this.panel = new RemotePanel(target);
    }

    /** The layout's buttons, wired by id; then the panel asks for fresh state. */
    @Override
    protected void init() {
        super.init();
        // Dynamic ids are drawn by render() from panel text, so they are claimed rather than left
        // to the base screen.
        claim(RemotePanel.DYNAMIC.toArray(String[]::new));
        buttons.clear();
        for (String id : RemotePanel.BUTTONS) {
            // Buttons missing from the layout are simply not made; tick() then never touches them.
            if (layout.get(id) != null) {
                // press() returning true closes the screen.
                buttons.put(id, button(id, b -> { if (panel.press(id)) onClose(); }));
            }
        }
        // Asked after the buttons exist so fresh state can update them.
        panel.ask();
    }

    /** Hands a disassembly warning from the server on to the panel. */
    public void onDisassembleWarning(UUID subLevelId, int blocks, int estimateMs) {
        panel.onDisassembleWarning(subLevelId, blocks, estimateMs);
    }

    @Override
    public void tick() {
        super.tick();
        panel.tick();
        // Stops before the button loop once the panel reports done.
        if (panel.done()) { onClose(); return; }
        // Each button is shown and enabled as the panel says.
        buttons.forEach((id, b) -> { b.visible = panel.visible(id); b.active = panel.enabled(id); });
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        for (String id : RemotePanel.DYNAMIC) {
            BoxElement e = layout.get(id);
            // Text is fitted to the element's width so long values don't spill past it.
            if (e != null) BoxDraw.text(g, e, BoxDraw.fit(panel.text(id), e.w(), e.ts()), panel.color(id, e.color(BoxDraw.WHITE)));
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        // Every close, by button or Escape, plays the close sound.
        RemoteSounds.play(RemoteSounds.CLOSE);
        super.onClose();
    }
}
