// Stand-in for the game's EntityRenderDispatcher (not served by any registry): player renderers (wide
// and slim); other entities have none here.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.Entity;

public class EntityRenderDispatcher {
    private final PlayerRenderer wide = new PlayerRenderer(false);
    private final PlayerRenderer slim = new PlayerRenderer(true);

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        if (entity instanceof AbstractClientPlayer player) {
            return (EntityRenderer<? super T>) (player.getSkin().model() == PlayerSkin.Model.SLIM ? slim : wide);
        }
        return null;
    }
}
