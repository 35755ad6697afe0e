/*
 * Carries one action for many sub-levels of one level in a single packet. The codec writes the
 * UUID list, then the level id, then the action name, and reads them back into the record
 * constructor in that order.
 */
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
 * Cleanup tool's bulk action: one action applied to many sub-levels of one level,
 * carried in a single packet.
 */
public record BulkActionPayload(List<UUID> subLevelIds, ResourceLocation levelId, SubLevelAction action)
        implements CustomPacketPayload {
    /**
     * A list of more than 4096 ids is refused by the list codec, so acting on more sub-levels
     * takes several packets.
     */
    public static final int MAX_IDS = 4096;

    public static final Type<BulkActionPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("sablecleanup", "bulk_action"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BulkActionPayload> STREAM_CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_IDS)), BulkActionPayload::subLevelIds,
            LevelIds.STREAM_CODEC, BulkActionPayload::levelId,
            ByteBufCodecs.STRING_UTF8.map(SubLevelAction::valueOf, Enum::name), BulkActionPayload::action,
            BulkActionPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
