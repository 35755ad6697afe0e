// Stand-in for the loader's PacketDistributor (not served by any registry): hands payloads to the sender the host plugs in.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor {
    private static volatile Sender sender;

    private PacketDistributor() {
    }

    /** What really carries payloads: the host encodes, transfers and decodes them with the registered codecs. */
    public interface Sender {
        void sendToServer(CustomPacketPayload payload);

        void sendToPlayer(ServerPlayer player, CustomPacketPayload payload);
    }

    public static void setSender(Sender newSender) {
        sender = newSender;
    }

    /**
     * This throws until the host calls setSender; the loader's version uses the game's own
     * connection.
     */
    private static Sender sender() {
        Sender s = sender;
        if (s == null) throw new IllegalStateException("No network connection to send payloads over");
        return s;
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Sender s = sender();
        s.sendToServer(payload);
        for (CustomPacketPayload p : payloads) s.sendToServer(p);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Sender s = sender();
        s.sendToPlayer(player, payload);
        for (CustomPacketPayload p : payloads) s.sendToPlayer(player, p);
    }
}
