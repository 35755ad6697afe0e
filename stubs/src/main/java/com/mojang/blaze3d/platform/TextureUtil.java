// Stand-in for the game's TextureUtil (not served by any registry): texture ids from a counter.
package com.mojang.blaze3d.platform;

import java.util.concurrent.atomic.AtomicInteger;

public class TextureUtil {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    public static int generateTextureId() {
        return NEXT_ID.getAndIncrement();
    }

    public static void releaseTextureId(int id) {
    }

    public static void prepareImage(int id, int width, int height) {
    }
}
