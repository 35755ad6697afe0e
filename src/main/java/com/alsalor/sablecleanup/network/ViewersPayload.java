package com.alsalor.sablecleanup.network;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server &rarr; client: the names of who is currently viewing a sub-level.
 * An empty list means nobody is.
 */
public record ViewersPayload(
    UUID subLevelId,          // the sub-level these viewers are watching
    List<String> names        // names of the current viewers
) implements CustomPacketPayload {

    public static final Type<ViewersPayload> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("sablecleanup", "viewers"));

    /**
     * The name list is capped at 64 entries; encoding or decoding more than that fails rather than
     * truncating.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ViewersPayload> STREAM_CODEC =
        StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, ViewersPayload::subLevelId,
            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list(64)), ViewersPayload::names,
            ViewersPayload::new
        );

    /**
     * The id "sablecleanup:viewers" must match on client and server for the payload to be routed.
     */
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
