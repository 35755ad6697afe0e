/*
 * Carries a schematic's file name and a percent value for an upload, encoded as a UTF-8 string and
 * a VAR_INT under the sablecleanup:schematic_upload_progress type.
 */
package com.alsalor.sablecleanup.diagram;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SchematicUploadProgressPayload(String fileName, int percent) implements CustomPacketPayload {
    // percent value that marks the upload as cancelled.
    public static final int CANCELLED = -1;

    public static final CustomPacketPayload.Type<SchematicUploadProgressPayload> TYPE =
        new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
            "sablecleanup", "schematic_upload_progress"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SchematicUploadProgressPayload> STREAM_CODEC =
        StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, SchematicUploadProgressPayload::fileName,
            ByteBufCodecs.VAR_INT, SchematicUploadProgressPayload::percent,
            SchematicUploadProgressPayload::new
        );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
