// Stand-in for the game's Window (not served by any registry): plain size and GUI scale state, and the
// native window handle the host opened (a hidden GLFW window, or 0 without a display).
package com.mojang.blaze3d.platform;

public class Window {
    private int width;
    private int height;
    private int screenWidth;
    private int screenHeight;
    private double guiScale = 1;
    private int guiScaledWidth;
    private int guiScaledHeight;
    private long handle;

    public Window(int width, int height) {
        resize(width, height);
    }

    /** Sets the framebuffer (and window) size in pixels and re-derives the GUI-scaled size. */
    public void resize(int width, int height) {
        // Window and framebuffer sizes are kept equal here, while in the game they can differ on
        // high-density displays.
        this.width = this.screenWidth = width;
        this.height = this.screenHeight = height;
        setGuiScale(guiScale);
    }

    /** Largest scale that keeps at least 320x240 GUI pixels, capped by the requested one (0 = auto). */
    public int calculateScale(int guiScale, boolean forceUnicode) {
        int scale = 1;
        while (scale != guiScale && scale < width && scale < height
                && width / (scale + 1) >= 320 && height / (scale + 1) >= 240) {
            scale++;
        }
        if (forceUnicode && scale % 2 != 0) scale++;
        return scale;
    }

    public void setGuiScale(double scale) {
        guiScale = scale;
        int w = (int) (width / scale);
        guiScaledWidth = width / scale > w ? w + 1 : w;
        int h = (int) (height / scale);
        guiScaledHeight = height / scale > h ? h + 1 : h;
    }

    public double getGuiScale() {
        return guiScale;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    /** The native window handle, 0 when the host has no display. */
    public long getWindow() {
        return handle;
    }

    public void setWindow(long handle) {
        this.handle = handle;
    }

    public int getGuiScaledWidth() {
        return guiScaledWidth;
    }

    public int getGuiScaledHeight() {
        return guiScaledHeight;
    }
}
