/*
 * Defines a network payload that holds one level identifier, registered as
 * sablecleanup:reload_sub_level_list.
 */
package com.alsalor.sablecleanup.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ReloadSubLevelListPayload(ResourceLocation levelId) implements CustomPacketPayload {

    public static final Type<ReloadSubLevelListPayload> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("sablecleanup", "reload_sub_level_list"));

    /**
     * The codec has one field: it writes levelId with LevelIds.STREAM_CODEC, and on decode it
     * passes the value it read to the record constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ReloadSubLevelListPayload> STREAM_CODEC =
        StreamCodec.composite(LevelIds.STREAM_CODEC, ReloadSubLevelListPayload::levelId,
            ReloadSubLevelListPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
