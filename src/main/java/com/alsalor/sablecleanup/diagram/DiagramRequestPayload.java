/*
 * Packs a sub-level UUID, the id of the level holding it and a force flag into one custom network
 * payload. Its codec encodes them in that order and decodes them the same way.
 */
package com.alsalor.sablecleanup.diagram;

import com.alsalor.sablecleanup.network.LevelIds;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Client -> server: "extract this sub-level's layout". */
public record DiagramRequestPayload(
        UUID subLevelId,
        // which level holds it
        ResourceLocation levelId,
        boolean force) implements CustomPacketPayload {
        /**
         * The payload's identity under the diagram_request id; type() hands back this constant.
         */
        public static final CustomPacketPayload.Type<DiagramRequestPayload> TYPE =
                new CustomPacketPayload.Type<>(
                        ResourceLocation.fromNamespaceAndPath("sablecleanup", "diagram_request"));
        /**
         * The level id goes through LevelIds.STREAM_CODEC, and the flag is written as a single
         * boolean. Fields are read in exactly this order, so both ends must share it.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, DiagramRequestPayload> STREAM_CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, DiagramRequestPayload::subLevelId,
                LevelIds.STREAM_CODEC, DiagramRequestPayload::levelId,
                ByteBufCodecs.BOOL, DiagramRequestPayload::force,
                DiagramRequestPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
                return TYPE;
        }
}
