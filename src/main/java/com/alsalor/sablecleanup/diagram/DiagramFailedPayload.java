/*
 * Carries a sub-level's UUID and a free-text reason as a custom network payload. Its codec writes
 * the UUID first and the UTF-8 reason second, and reads them back in the same order to build a new
 * record.
 */
package com.alsalor.sablecleanup.diagram;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Server -> client: a requested diagram couldn't be built; {@code reason}
 *  says why. */
public record DiagramFailedPayload(UUID subLevelId, String reason) implements CustomPacketPayload {
        /**
         * The namespaced id that identifies this payload type; type() returns this same constant.
         */
        public static final Type<DiagramFailedPayload> TYPE =
                        new CustomPacketPayload.Type<>(
                        ResourceLocation.fromNamespaceAndPath("sablecleanup", "diagram_failed"));
        /**
         * The pair order is the wire order, so reordering the pairs changes the byte layout on
         * both ends.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, DiagramFailedPayload> STREAM_CODEC = StreamCodec.composite(
                        UUIDUtil.STREAM_CODEC, DiagramFailedPayload::subLevelId,
                        ByteBufCodecs.STRING_UTF8, DiagramFailedPayload::reason,
                        DiagramFailedPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
                return TYPE;
        }
}
