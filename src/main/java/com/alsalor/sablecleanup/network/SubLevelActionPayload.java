/*
 * Defines a payload that targets one sub-level, by UUID and level identifier, with a
 * SubLevelAction and a force flag, registered as sablecleanup:sub_level_action.
 */
package com.alsalor.sablecleanup.network;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SubLevelActionPayload(UUID subLevelId, ResourceLocation levelId, SubLevelAction action, boolean force) implements CustomPacketPayload {

    public static final Type<SubLevelActionPayload> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("sablecleanup", "sub_level_action"));

    /**
     * The action is sent as its constant name and mapped back with valueOf. Renaming or removing a
     * constant therefore breaks decoding of the old name, and an unknown name makes valueOf throw
     * IllegalArgumentException. Adding new constants or reordering them does not change how
     * existing ones are encoded.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SubLevelActionPayload> STREAM_CODEC =
        StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, SubLevelActionPayload::subLevelId,
            LevelIds.STREAM_CODEC, SubLevelActionPayload::levelId,
            ByteBufCodecs.STRING_UTF8.map(SubLevelAction::valueOf, Enum::name), SubLevelActionPayload::action,
            ByteBufCodecs.BOOL, SubLevelActionPayload::force,
            SubLevelActionPayload::new
        );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
