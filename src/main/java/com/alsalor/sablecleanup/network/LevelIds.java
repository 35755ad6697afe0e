package com.alsalor.sablecleanup.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * The level id that client-to-server payloads carry, and its lookup on the server.
 *
 * <p>Ids arrive from clients, so they are only compared against the loaded levels; an unknown
 * id is never turned into a new dimension key.
 */
public final class LevelIds {

    /** Longer ids are refused while decoding, before anything is parsed. */
    private static final int MAX_LENGTH = 256;

    /**
     * Same wire form as {@code ResourceLocation.STREAM_CODEC} (one UTF-8 string), with a length
     * cap. A plain {@link ByteBuf} codec, so payloads on either buffer type can compose it.
     */
    public static final StreamCodec<ByteBuf, ResourceLocation> STREAM_CODEC =
        ByteBufCodecs.stringUtf8(MAX_LENGTH).map(ResourceLocation::parse, ResourceLocation::toString);

    private LevelIds() {
    }

    /** The loaded level of the dimension {@code id}, or null when there is none. */
    public static ServerLevel find(MinecraftServer server, ResourceLocation id) {
        // A linear scan of loaded levels. Nothing is created from the client's id; it is only
        // compared.
        for (ServerLevel level : server.getAllLevels()) {
            // Only the location part of the dimension key is compared.
            if (level.dimension().location().equals(id))
                return level;
        }
        // Null for a dimension that is unknown or not loaded; callers report it.
        return null;
    }
}
