/*
 * Defines a payload that carries a whole table of integer values keyed by rule id strings,
 * registered as sablecleanup:rules.
 */
package com.alsalor.sablecleanup.network;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record RulesPayload(Map<String, Integer> rules) implements CustomPacketPayload {

    public static final Type<RulesPayload> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("sablecleanup", "rules"));

    /**
     * The map is written as a varint entry count followed by each key and its value. Decoding
     * builds a fresh HashMap, so entry order is not kept, and if a key appeared twice in the
     * stream the later value would win.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RulesPayload> STREAM_CODEC =
        StreamCodec.composite(
            ByteBufCodecs.map(HashMap::new, ByteBufCodecs.STRING_UTF8, ByteBufCodecs.VAR_INT),
            RulesPayload::rules,
            RulesPayload::new
        );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
