// Stand-in for the game's RenderTarget (not served by any registry): a framebuffer of a size; drawing
// into it is a no-op, so reading it back gives a blank image.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.TextureUtil;

public class RenderTarget {
    public int width;
    public int height;
    public final boolean useDepth;
    private int colorTextureId = -1;

    public RenderTarget(boolean useDepth) {
        this.useDepth = useDepth;
    }

    public void resize(int width, int height, boolean onOsx) {
        this.width = width;
        this.height = height;
        if (colorTextureId < 0) colorTextureId = TextureUtil.generateTextureId();
    }

    /**
     * This stub only forgets the id, while the game's version also deletes the GL framebuffer and
     * its textures.
     */
    public void destroyBuffers() {
        colorTextureId = -1;
    }

    public void setClearColor(float r, float g, float b, float a) {
    }

    public void clear(boolean onOsx) {
    }

    public void setFilterMode(int mode) {
    }

    public void bindWrite(boolean setViewport) {
    }

    public int getColorTextureId() {
        return colorTextureId;
    }
}
