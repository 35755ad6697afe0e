/*
 * Sends a schematic's file bytes to one client for preview. send encodes the file name and bytes
 * into one buffer, then splits it into Chunk payloads of at most CHUNK_BYTES, each carrying a
 * transfer id, its index and the chunk count. The outer record is never sent as a packet itself;
 * only its encoded form travels inside the chunks.
 */
package com.alsalor.sablecleanup.diagram;

import com.alsalor.sablecleanup.network.PayloadHandling;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public record SchematicPreviewDataPayload(String fileName, byte[] compressedTemplateNbt) {
    // a schematic can run to a few megabytes, so the encoded file goes out as a run of
    // fixed-size chunks for the client to reassemble. the inner codec only encodes and
    // decodes; the actual sends are the Chunk payload.
    public static final StreamCodec<ByteBuf, SchematicPreviewDataPayload> STREAM_CODEC =
        StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, SchematicPreviewDataPayload::fileName,
            ByteBufCodecs.byteArray(4 * 1024 * 1024), SchematicPreviewDataPayload::compressedTemplateNbt,
            SchematicPreviewDataPayload::new
        );

    public record Chunk(int transfer, int index, int count, byte[] data) implements CustomPacketPayload {
        public static final Type<Chunk> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("sablecleanup", "schematic_chunk"));

        public static final StreamCodec<ByteBuf, Chunk> STREAM_CODEC =
            StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Chunk::transfer,
                ByteBufCodecs.VAR_INT, Chunk::index,
                ByteBufCodecs.VAR_INT, Chunk::count,
                ByteBufCodecs.byteArray(CHUNK_BYTES), Chunk::data,
                Chunk::new
            );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    // raw bytes per chunk.
    private static final int CHUNK_BYTES = 1024 * 1024;
    /**
     * Shared counter for transfer ids; incrementAndGet gives each send its own id, starting at 1.
     */
    private static final AtomicInteger TRANSFERS = new AtomicInteger();

    public static void send(final ServerPlayer player, final SchematicPreviewDataPayload payload) {
        final ByteBuf buf = Unpooled.buffer();
        final byte[] bytes;
        try {
            STREAM_CODEC.encode(buf, payload);
            bytes = new byte[buf.readableBytes()];
            buf.readBytes(bytes);
        } finally {
            // Released in finally so the buffer is freed even when encoding throws.
            buf.release();
        }
        // Ceiling division: an encoding of 2.5 MiB gives 3 chunks of 1 MiB, 1 MiB and 0.5 MiB. The
        // string's length prefix means the encoding is never empty, so count is at least 1.
        final int count = (bytes.length + CHUNK_BYTES - 1) / CHUNK_BYTES;
        final int transfer = TRANSFERS.incrementAndGet();
        for (int i = 0; i < count; i++) {
            PayloadHandling.send(player, new Chunk(
                transfer, i, count,
                Arrays.copyOfRange(bytes, i * CHUNK_BYTES, Math.min(bytes.length, (i + 1) * CHUNK_BYTES))
            ));
        }
    }
}
