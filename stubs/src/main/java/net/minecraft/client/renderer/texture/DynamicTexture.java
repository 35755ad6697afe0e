// Stand-in for the game's DynamicTexture (not served by any registry): a texture backed by a
// NativeImage that the caller edits and re-uploads (upload is a no-op).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.server.packs.resources.ResourceManager;

public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
        getId();
    }

    @Override
    public void load(ResourceManager resourceManager) {
    }

    /**
     * Does nothing here; the game uploads the pixels to the GPU.
     */
    public void upload() {
    }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            releaseId();
            pixels = null;
        }
    }
}
