package com.alsalor.sablecleanup.network;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server tells the client which permission nodes the local player holds.
 */
public record PermissionsPayload(List<String> held) implements CustomPacketPayload {
    public static final Type<PermissionsPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("sablecleanup", "permissions"));

    // The cap keeps a malformed or hostile packet from making the decoder
    // allocate without bound.
    public static final StreamCodec<RegistryFriendlyByteBuf, PermissionsPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list(64)), PermissionsPayload::held,
            PermissionsPayload::new
    );

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
