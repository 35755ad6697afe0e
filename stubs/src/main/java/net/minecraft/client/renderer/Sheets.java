// Stand-in for the game's Sheets (not served by any registry): the atlas render types.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public class Sheets {
    private static final ResourceLocation BLOCK_ATLAS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");

    public static RenderType cutoutBlockSheet() {
        return RenderType.entityCutout(BLOCK_ATLAS);
    }
}
