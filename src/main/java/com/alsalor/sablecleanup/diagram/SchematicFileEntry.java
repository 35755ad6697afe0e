/*
 * One row of the schematic list: file name, size in bytes and last-modified time in epoch
 * milliseconds, as built by SchematicBrowser.handleListRequest. Both longs use VAR_LONG, so small
 * values take fewer bytes.
 */
package com.alsalor.sablecleanup.diagram;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public record SchematicFileEntry(String name, long sizeBytes, long lastModifiedMs) {
    public static final StreamCodec<RegistryFriendlyByteBuf, SchematicFileEntry> STREAM_CODEC =
        StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, SchematicFileEntry::name,
            ByteBufCodecs.VAR_LONG, SchematicFileEntry::sizeBytes,
            ByteBufCodecs.VAR_LONG, SchematicFileEntry::lastModifiedMs,
            SchematicFileEntry::new
        );
}
