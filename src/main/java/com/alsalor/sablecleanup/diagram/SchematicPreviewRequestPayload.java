/*
 * Client-to-server request naming one schematic to preview. SchematicBrowser.handlePreviewRequest
 * answers with SchematicPreviewDataPayload chunks only for an existing .nbt file of at most 4 MiB.
 * An oversized file gets a chat message, and other bad names get no reply.
 */
package com.alsalor.sablecleanup.diagram;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SchematicPreviewRequestPayload(String fileName) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SchematicPreviewRequestPayload> TYPE =
        new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("sablecleanup", "schematic_preview_request"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SchematicPreviewRequestPayload> STREAM_CODEC =
        StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, SchematicPreviewRequestPayload::fileName,
            SchematicPreviewRequestPayload::new
        );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
