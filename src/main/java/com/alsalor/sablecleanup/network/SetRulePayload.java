/*
 * Defines a payload that carries one rule id and an integer value, using the same key and value
 * types as one entry of RulesPayload, registered as sablecleanup:set_rule.
 */
package com.alsalor.sablecleanup.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetRulePayload(String ruleId, int value) implements CustomPacketPayload {

    public static final Type<SetRulePayload> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("sablecleanup", "set_rule"));

    /**
     * Written as the id string and then a VAR_INT, the same encodings RulesPayload uses for its
     * keys and values.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SetRulePayload> STREAM_CODEC =
        StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, SetRulePayload::ruleId,
            ByteBufCodecs.VAR_INT, SetRulePayload::value,
            SetRulePayload::new
        );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
