// Stand-in for the game's PlayerInfo (not served by any registry): a tab-list entry.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;

public class PlayerInfo {
    private final GameProfile profile;
    private final PlayerSkin skin;

    public PlayerInfo(GameProfile profile) {
        this.profile = profile;
        // Always the default skin for the id, unlike the game, which loads the profile's skin.
        this.skin = DefaultPlayerSkin.get(profile.getId());
    }

    public GameProfile getProfile() {
        return profile;
    }

    public PlayerSkin getSkin() {
        return skin;
    }
}
