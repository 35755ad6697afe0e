/*
 * Server-to-client list of the .nbt files in the schematics folder, newest first.
 * SchematicBrowser.handleListRequest sends it on request and after each import or delete.
 */
package com.alsalor.sablecleanup.diagram;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SchematicListDataPayload(List<SchematicFileEntry> entries) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SchematicListDataPayload> TYPE =
        new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("sablecleanup", "schematic_list_data"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SchematicListDataPayload> STREAM_CODEC =
        StreamCodec.composite(
            SchematicFileEntry.STREAM_CODEC.apply(ByteBufCodecs.list()), SchematicListDataPayload::entries,
            SchematicListDataPayload::new
        );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
