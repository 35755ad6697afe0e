// Stand-in for the game's GameRenderer (not served by any registry): holds the light/overlay textures
// and the first-person item renderer.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.texture.OverlayTexture;

public class GameRenderer {
    public final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer();
    private final LightTexture lightTexture = new LightTexture();
    private final OverlayTexture overlayTexture = new OverlayTexture();

    public LightTexture lightTexture() {
        return lightTexture;
    }

    public OverlayTexture overlayTexture() {
        return overlayTexture;
    }
}
