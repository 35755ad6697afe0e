/*
 * Defines a payload that pairs a sub-level UUID with a count of contraptions, registered as
 * sablecleanup:schematic_bearing_warning.
 */
package com.alsalor.sablecleanup.network;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SchematicBearingWarningPayload(UUID subLevelId, int contraptionCount) implements CustomPacketPayload {

    public static final Type<SchematicBearingWarningPayload> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("sablecleanup", "schematic_bearing_warning"));

    /**
     * The count is a VAR_INT written after the UUID. A count below 128 takes one byte, and a
     * negative count is sent as five bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SchematicBearingWarningPayload> STREAM_CODEC =
        StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, SchematicBearingWarningPayload::subLevelId,
            ByteBufCodecs.VAR_INT, SchematicBearingWarningPayload::contraptionCount,
            SchematicBearingWarningPayload::new
        );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
