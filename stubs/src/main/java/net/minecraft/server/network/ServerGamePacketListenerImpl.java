// Stand-in for the game's ServerGamePacketListenerImpl (not served by any registry): a player's connection, here
// only the set of payload channels its client announced.
package net.minecraft.server.network;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final Set<ResourceLocation> channels = ConcurrentHashMap.newKeySet();

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    /** Records the channels the client said it can receive. */
    public void setChannels(Set<ResourceLocation> ids) {
        channels.clear();
        channels.addAll(ids);
    }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return channels.contains(type.id());
    }

    public boolean hasChannel(ResourceLocation id) {
        return channels.contains(id);
    }
}
