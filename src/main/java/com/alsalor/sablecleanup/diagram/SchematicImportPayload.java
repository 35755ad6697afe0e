/*
 * Carries a schematic file from the client to the server as its name and raw .nbt bytes, which
 * SchematicBrowser.handleImportRequest writes into the schematics folder after its own size,
 * folder-space and rate checks.
 */
package com.alsalor.sablecleanup.diagram;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SchematicImportPayload(String fileName, byte[] rawNbt) implements CustomPacketPayload {
    // upper bound on the bytes of one imported schematic.
    public static final int MAX_BYTES = 256_000;

    public static final CustomPacketPayload.Type<SchematicImportPayload> TYPE =
        new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("sablecleanup", "schematic_import"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SchematicImportPayload> STREAM_CODEC =
        StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, SchematicImportPayload::fileName,
            ByteBufCodecs.byteArray(MAX_BYTES), SchematicImportPayload::rawNbt,
            SchematicImportPayload::new
        );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
