/*
 * Carries a level id and the sub-level entries listed for it in one packet; the id is written
 * first, then the entries.
 */
package com.alsalor.sablecleanup.network;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record OpenSableListPayload(ResourceLocation levelId, List<SubLevelEntry> entries)
        implements CustomPacketPayload {
    public static final Type<OpenSableListPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("sablecleanup", "open_sable_list"));

    public static final StreamCodec<RegistryFriendlyByteBuf, OpenSableListPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ResourceLocation.STREAM_CODEC, OpenSableListPayload::levelId,
                    SubLevelEntry.STREAM_CODEC.apply(ByteBufCodecs.list()), OpenSableListPayload::entries,
                    OpenSableListPayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
