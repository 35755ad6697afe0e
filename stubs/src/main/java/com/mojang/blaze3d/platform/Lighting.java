// Stand-in for the game's Lighting (not served by any registry): shader light setup, a no-op.
package com.mojang.blaze3d.platform;

public class Lighting {
    public static void setupLevel() {
    }

    public static void setupFor3DItems() {
    }
}
