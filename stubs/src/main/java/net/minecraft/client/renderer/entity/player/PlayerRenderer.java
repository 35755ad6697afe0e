// Stand-in for the game's PlayerRenderer (not served by any registry): holds the player model.
package net.minecraft.client.renderer.entity.player;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;

public class PlayerRenderer extends EntityRenderer<AbstractClientPlayer> {
    private final PlayerModel<AbstractClientPlayer> model;

    public PlayerRenderer(boolean slim) {
        this.model = new PlayerModel<>(slim);
    }

    public PlayerModel<AbstractClientPlayer> getModel() {
        return model;
    }
}
