// Stand-in for the game's LayeredDraw (not served by any registry): the hud layer callback; created by "loader" for RegisterGuiLayersEvent, owned by "client".
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;

public class LayeredDraw {
    @FunctionalInterface
    public interface Layer {
        void render(GuiGraphics guiGraphics, DeltaTracker deltaTracker);
    }
}
