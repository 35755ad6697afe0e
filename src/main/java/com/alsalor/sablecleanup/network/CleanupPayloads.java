/*
 * Defines the idle-ship survey exchange: a Find request carrying a minimum idle time in days, and
 * a Found reply that repeats those days next to a list of rows. Row is not a packet in its own
 * right; it has no TYPE and is encoded only as the element type of Found's list. Both payloads use
 * plain ByteBuf codecs.
 */
package com.alsalor.sablecleanup.network;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public final class CleanupPayloads {
    private CleanupPayloads() {}

    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> typeOf(String name) {
        return new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("sablecleanup", name));
    }

    /** Client asking for a survey of ships idle at least {@code days}. */
    public record Find(int days) implements CustomPacketPayload {
        public static final Type<Find> TYPE = typeOf("cleanup_find");
        /**
         * Days go out as a VarInt, so small counts take one byte; a negative value would take
         * five.
         */
        public static final StreamCodec<ByteBuf, Find> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, Find::days, Find::new);

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Plain record with a package-private codec, used only inside Found. Fields are written as id,
     * label, owner, idle days (VarLong) and block position, in constructor order.
     */
    public record Row(UUID id, String label, String owner, long idleDays, BlockPos pos) {
        static final StreamCodec<ByteBuf, Row> STREAM_CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, Row::id,
            ByteBufCodecs.STRING_UTF8, Row::label,
            ByteBufCodecs.STRING_UTF8, Row::owner,
            ByteBufCodecs.VAR_LONG, Row::idleDays,
            BlockPos.STREAM_CODEC, Row::pos,
            Row::new);
    }

    /** Survey result, up to 65536 rows. */
    public record Found(int days, List<Row> rows) implements CustomPacketPayload {
        public static final Type<Found> TYPE = typeOf("cleanup_found");
        /**
         * The reply repeats the day threshold next to the rows, so it states which threshold it
         * was built for. The row list is capped at 65536, and a longer list is refused.
         */
        public static final StreamCodec<ByteBuf, Found> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, Found::days,
            Row.STREAM_CODEC.apply(ByteBufCodecs.list(65536)), Found::rows,
            Found::new);

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

}
