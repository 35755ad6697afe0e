// Stand-in for the game's DefaultPlayerSkin (not served by any registry): a built-in skin per player
// id (wide or slim by the id's hash).
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

public class DefaultPlayerSkin {
    private static final PlayerSkin WIDE = new PlayerSkin(
            ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png"), PlayerSkin.Model.WIDE);
    private static final PlayerSkin SLIM = new PlayerSkin(
            ResourceLocation.withDefaultNamespace("textures/entity/player/slim/alex.png"), PlayerSkin.Model.SLIM);

    public static ResourceLocation getDefaultTexture() {
        return WIDE.texture();
    }

    public static PlayerSkin get(UUID id) {
        // Only two skins here; the game picks among more default skins.
        return (id.hashCode() & 1) == 0 ? WIDE : SLIM;
    }
}
