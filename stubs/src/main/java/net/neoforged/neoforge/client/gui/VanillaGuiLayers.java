// Stand-in for the loader's VanillaGuiLayers (not served by any registry): ids of the game's own hud layers the mod draws above.
package net.neoforged.neoforge.client.gui;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

public final class VanillaGuiLayers {
    public static final ResourceLocation CROSSHAIR = ResourceLocation.fromNamespaceAndPath("minecraft", "crosshair");
    public static final ResourceLocation OVERLAY_MESSAGE = ResourceLocation.fromNamespaceAndPath("minecraft", "overlay_message");

    /** The vanilla layers above, in draw order. */
    public static final List<ResourceLocation> ORDER = List.of(CROSSHAIR, OVERLAY_MESSAGE);

    private VanillaGuiLayers() {
    }
}
