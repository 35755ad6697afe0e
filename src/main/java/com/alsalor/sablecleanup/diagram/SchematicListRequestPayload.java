/*
 * Empty client-to-server request for the schematic list, answered by
 * SchematicBrowser.handleListRequest.
 */
package com.alsalor.sablecleanup.diagram;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SchematicListRequestPayload() implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SchematicListRequestPayload> TYPE =
        new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("sablecleanup", "schematic_list_request"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SchematicListRequestPayload> STREAM_CODEC =
        StreamCodec.unit(new SchematicListRequestPayload());

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
