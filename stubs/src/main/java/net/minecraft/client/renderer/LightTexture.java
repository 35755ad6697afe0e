// Stand-in for the game's LightTexture (not served by any registry): packed-light constants; GL
// calls are no-ops.
package net.minecraft.client.renderer;

public class LightTexture {
    public static final int FULL_BRIGHT = 0xF000F0;

    public void turnOnLightLayer() {
    }

    public void turnOffLightLayer() {
    }
}
