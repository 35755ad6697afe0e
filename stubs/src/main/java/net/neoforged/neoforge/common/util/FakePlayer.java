// Stand-in for the loader's FakePlayer (not served by any registry): a server player with no client behind it (machines acting as players).
package net.neoforged.neoforge.common.util;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class FakePlayer extends ServerPlayer {
    /**
     * Unlike the loader's FakePlayer, this overrides nothing, so it behaves as an ordinary server
     * player.
     */
    public FakePlayer(ServerLevel level, GameProfile name) {
        super(level.getServer(), level, name);
    }
}
