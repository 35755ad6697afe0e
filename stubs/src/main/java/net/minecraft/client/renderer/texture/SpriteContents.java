// Stand-in for the game's SpriteContents (not served by any registry): a sprite's name and size.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class SpriteContents {
    private final int width;
    private final int height;

    public SpriteContents(ResourceLocation name, int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }
}
