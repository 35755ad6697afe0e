/*
 * Pairs a request record with a status record for a sub-level rescue, both registered under the
 * sablecleanup namespace through typeOf. The only field they share is the sub-level UUID, which is
 * what can match a Progress to its Start. Both records use plain ByteBuf codecs, so encoding them
 * needs no registry access.
 */
package com.alsalor.sablecleanup.network;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Rescue payloads: {@link Start} requests a rescue of a sub-level in a given
 * mode; {@link Progress} carries a status text and whether the rescue is done.
 */
public final class RescuePayloads {

    private RescuePayloads() {
    }

    /**
     * Unlike the helper in RemotePayloads, this adds no prefix, so each caller passes the full
     * path, such as rescue_start.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> typeOf(String name) {
        return new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("sablecleanup", name));
    }

    public record Start(UUID subLevelId, ResourceLocation levelId, String mode)
            implements CustomPacketPayload {

        public static final Type<Start> TYPE = typeOf("rescue_start");

        /**
         * mode is limited to 16 characters, and a longer string makes encoding fail instead of
         * being trimmed. Fields are read back in the order UUID, level identifier, mode.
         */
        public static final StreamCodec<ByteBuf, Start> STREAM_CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, Start::subLevelId,
                LevelIds.STREAM_CODEC, Start::levelId,
                ByteBufCodecs.stringUtf8(16), Start::mode,
                Start::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record Progress(UUID subLevelId, String text, boolean done)
            implements CustomPacketPayload {

        public static final Type<Progress> TYPE = typeOf("rescue_progress");

        /**
         * text uses the default STRING_UTF8 limit and is followed by done as one boolean byte, so
         * the decoder reads UUID, text, then the flag.
         */
        public static final StreamCodec<ByteBuf, Progress> STREAM_CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, Progress::subLevelId,
                ByteBufCodecs.STRING_UTF8, Progress::text,
                ByteBufCodecs.BOOL, Progress::done,
                Progress::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
