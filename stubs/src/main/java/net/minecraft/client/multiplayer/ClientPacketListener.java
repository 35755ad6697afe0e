// Stand-in for the game's ClientPacketListener (not served by any registry): the tab list and the
// payload channels the server accepts.
package net.minecraft.client.multiplayer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public class ClientPacketListener {
    private final Map<UUID, PlayerInfo> players = new LinkedHashMap<>();
    private final Predicate<ResourceLocation> channels;

    public ClientPacketListener(Predicate<ResourceLocation> channels) {
        this.channels = channels;
    }

    /**
     * Answers from the predicate given at construction, not from the channels negotiated with the
     * server as in the game.
     */
    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return channels.test(type.id());
    }

    public boolean hasChannel(ResourceLocation id) {
        return channels.test(id);
    }

    public void addPlayer(GameProfile profile) {
        players.put(profile.getId(), new PlayerInfo(profile));
    }

    public PlayerInfo getPlayerInfo(UUID id) {
        return players.get(id);
    }

    public PlayerInfo getPlayerInfo(String name) {
        for (PlayerInfo info : players.values()) if (info.getProfile().getName().equals(name)) return info;
        return null;
    }
}
