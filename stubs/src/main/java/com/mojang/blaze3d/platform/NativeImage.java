// Stand-in for the game's NativeImage (not served by any registry): plain pixels in the game's ABGR
// int layout, PNG read/write via ImageIO; GPU upload/download are no-ops.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private final Format format;
    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(int width, int height, boolean calloc) {
        this(Format.RGBA, width, height, calloc);
    }

    public NativeImage(Format format, int width, int height, boolean calloc) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        this.format = format;
        this.width = width;
        this.height = height;
        // The calloc flag is ignored and pixels always start zeroed, whereas the game leaves them
        // uninitialised when calloc is false. Every format also gets one int per pixel here.
        this.pixels = new int[width * height];
    }

    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage img = ImageIO.read(in);
        if (img == null) throw new IOException("Could not load image");
        NativeImage out = new NativeImage(img.getWidth(), img.getHeight(), false);
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++) out.pixels[y * out.width + x] = swap(img.getRGB(x, y));
        return out;
    }

    /** ARGB <-> ABGR: swaps the red and blue bytes. */
    private static int swap(int c) {
        return (c & 0xFF00FF00) | ((c >> 16) & 0xFF) | ((c & 0xFF) << 16);
    }

    public Format format() {
        return format;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    private int[] live() {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        return pixels;
    }

    /**
     * Unlike the game, nothing checks that the format is RGBA or that x and y lie inside the
     * image. An x past the width silently reads the next row, and only an index outside the array
     * throws.
     */
    public int getPixelRGBA(int x, int y) {
        return live()[y * width + x];
    }

    public void setPixelRGBA(int x, int y, int abgr) {
        live()[y * width + x] = abgr;
    }

    public int[] getPixelsRGBA() {
        return live().clone();
    }

    public void resizeSubRectTo(int x, int y, int w, int h, NativeImage out) {
        for (int j = 0; j < out.height; j++)
            for (int i = 0; i < out.width; i++) {
                // Each output pixel copies the nearest source pixel at its centre, not a filtered
                // resize as in the game. For example, w = 4 squeezed into an out.width of 2
                // samples columns x+1 and x+3.
                int sx = x + (int) ((i + 0.5) * w / out.width);
                int sy = y + (int) ((j + 0.5) * h / out.height);
                out.setPixelRGBA(i, j, getPixelRGBA(Math.min(sx, width - 1), Math.min(sy, height - 1)));
            }
    }

    public void flipY() {
        int[] p = live();
        int[] row = new int[width];
        for (int y = 0; y < height / 2; y++) {
            int a = y * width, b = (height - 1 - y) * width;
            System.arraycopy(p, a, row, 0, width);
            System.arraycopy(p, b, p, a, width);
            System.arraycopy(row, 0, p, b, width);
        }
    }

    public void writeToFile(Path file) throws IOException {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) img.setRGB(x, y, swap(getPixelRGBA(x, y)));
        if (!ImageIO.write(img, "png", file.toFile())) throw new IOException("No PNG writer");
    }

    public void upload(int level, int x, int y, boolean autoClose) {
        live();
        if (autoClose) close();
    }

    /** Reads back the bound texture: the stand-in GPU holds nothing, so the image stays blank. */
    public void downloadTexture(int level, boolean opaque) {
        live();
    }

    @Override
    public void close() {
        pixels = null;
    }

    public enum Format {
        RGBA, RGB, LUMINANCE_ALPHA, LUMINANCE
    }
}
