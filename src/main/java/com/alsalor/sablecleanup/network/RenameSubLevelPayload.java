/*
 * Defines a payload that names a sub-level by UUID and its level by identifier, together with a
 * new name string, registered as sablecleanup:rename_sub_level.
 */
package com.alsalor.sablecleanup.network;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record RenameSubLevelPayload(UUID subLevelId, ResourceLocation levelId, String newName) implements CustomPacketPayload {

    public static final Type<RenameSubLevelPayload> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("sablecleanup", "rename_sub_level"));

    /**
     * Fields go on the wire as UUID, then the level identifier through LevelIds.STREAM_CODEC, then
     * the name. STRING_UTF8 uses the default maximum string length, so newName is not held to the
     * 64-character caps used in RemotePayloads.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RenameSubLevelPayload> STREAM_CODEC =
        StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, RenameSubLevelPayload::subLevelId,
            LevelIds.STREAM_CODEC, RenameSubLevelPayload::levelId,
            ByteBufCodecs.STRING_UTF8, RenameSubLevelPayload::newName,
            RenameSubLevelPayload::new
        );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
