// Stand-in for the game's PlayerFaceRenderer (not served by any registry): draws a skin's face
// (painting is a no-op).
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;

public class PlayerFaceRenderer {
    public static void draw(GuiGraphics g, PlayerSkin skin, int x, int y, int size) {
        draw(g, skin.texture(), x, y, size, true, false);
    }

    public static void draw(GuiGraphics g, ResourceLocation skin, int x, int y, int size, boolean hat, boolean upsideDown) {
        // Ignores upsideDown; the game's renderer flips it.
        g.blit(skin, x, y, size, size, 8f, 8f, 8, 8, 64, 64);
        if (hat) g.blit(skin, x, y, size, size, 40f, 8f, 8, 8, 64, 64);
    }
}
