package com.alsalor.sablecleanup.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;

import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.server.packs.resources.ResourceManager;

/** A {@link AbstractTexture} holding a {@link NativeImage} uploaded once up front: the dimensions are
 *  kept (taken from the image), and {@link #load} is a no-op because the data is already uploaded.
 *  The upload closes the image when done. */
final class UploadedTexture extends AbstractTexture {
    final int width;
    final int height;

    UploadedTexture(NativeImage image) {
        this.width = image.getWidth();
        this.height = image.getHeight();
        // The texture id must be allocated and sized before the upload, which writes into the
        // bound texture.
        TextureUtil.prepareImage(getId(), width, height);
        image.upload(0, 0, 0, true);
    }

    @Override
    public void load(ResourceManager resourceManager) {
        // data was uploaded in the constructor
    }
}
