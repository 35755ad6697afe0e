/*
 * Client-to-server request that names one schematic to delete, encoded as a single UTF-8 string
 * under the sablecleanup:schematic_delete type. SchematicBrowser.handleDeleteRequest reduces the
 * name to its last path part, requires .nbt and resends the list after a successful delete.
 */
package com.alsalor.sablecleanup.diagram;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SchematicDeletePayload(String fileName) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SchematicDeletePayload> TYPE =
        new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("sablecleanup", "schematic_delete"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SchematicDeletePayload> STREAM_CODEC =
        StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, SchematicDeletePayload::fileName,
            SchematicDeletePayload::new
        );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
