/*
 * Describes one sub-level for the client's snapshot as nested records: the entry carries a
 * ModerationInfo, which in turn carries a SizeInfo and an optional Stranded. Each record has its
 * own StreamCodec, and each parent codec calls its children's codecs in a fixed field order, so
 * the encoder and decoder of every record must list fields in the same sequence. Nullable UUID and
 * Stranded fields travel as Optionals and come back as null. Null names and owner sources are
 * written as empty strings, so they decode as "" rather than null.
 */
package com.alsalor.sablecleanup.network;

import io.netty.buffer.ByteBuf;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * One sub-level in the server-to-client snapshot.
 *
 * <p>Wire format: {@code id, levelId, label, createdAtMillis, frozen, moderation}.
 */
public record SubLevelEntry(
    UUID id,
    ResourceLocation levelId,
    String label,
    long createdAtMillis,
    boolean frozen,
    SubLevelEntry.ModerationInfo moderation
) {

    /**
     * Wire order follows the argument pairs: UUID, level id, UTF-8 label, var-long timestamp,
     * boolean, then the nested moderation block written by ModerationInfo.STREAM_CODEC.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SubLevelEntry> STREAM_CODEC =
        StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, SubLevelEntry::id,
            ResourceLocation.STREAM_CODEC, SubLevelEntry::levelId,
            ByteBufCodecs.STRING_UTF8, SubLevelEntry::label,
            ByteBufCodecs.VAR_LONG, SubLevelEntry::createdAtMillis,
            ByteBufCodecs.BOOL, SubLevelEntry::frozen,
            ModerationInfo.STREAM_CODEC, SubLevelEntry::moderation,
            SubLevelEntry::new
        );

    /**
     * Shared by the ModerationInfo and Stranded codecs. Their lambdas read it only when encoding
     * or decoding, after class initialization has set it, so declaring it below STREAM_CODEC does
     * not matter.
     */
    private static final StreamCodec<ByteBuf, Optional<UUID>> OPTIONAL_UUID_CODEC =
        ByteBufCodecs.optional(UUIDUtil.STREAM_CODEC);

    /**
     * Writes a presence flag and then, only when present, the Stranded fields.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf, Optional<Stranded>> STRANDED_CODEC =
        ByteBufCodecs.optional(Stranded.STREAM_CODEC);

    /**
     * Server moderation summary for one sub-level in the client's snapshot.
     */
    public record ModerationInfo(
        long lastMovedAtMillis,
        boolean booted,
        boolean ignored,
        boolean loaded,
        BlockPos pos,
        SubLevelEntry.SizeInfo stats,
        String creatorName,
        boolean safeguarded,
        @Nullable UUID groupRoot,
        String ownerSource,
        @Nullable Stranded stranded
    ) {

        /**
         * Hand-written rather than composite, and the encoder and decoder must stay in step. The
         * decoder's argument order, read top to bottom, is the same sequence the encoder writes.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ModerationInfo> STREAM_CODEC =
            StreamCodec.of(
                (buf, mod) -> {
                    // Eleven fields in constructor order. Inserting, removing or reordering one
                    // here without the same change in the decoder below misaligns every later
                    // read.
                    ByteBufCodecs.VAR_LONG.encode(buf, mod.lastMovedAtMillis);
                    ByteBufCodecs.BOOL.encode(buf, mod.booted);
                    ByteBufCodecs.BOOL.encode(buf, mod.ignored);
                    ByteBufCodecs.BOOL.encode(buf, mod.loaded);
                    BlockPos.STREAM_CODEC.encode(buf, mod.pos);
                    SizeInfo.STREAM_CODEC.encode(buf, mod.stats);
                    // A null creator is sent as "", so the client always receives a non-null
                    // string and cannot tell null from an empty name.
                    ByteBufCodecs.STRING_UTF8.encode(buf, mod.creatorName != null ? mod.creatorName : "");
                    ByteBufCodecs.BOOL.encode(buf, mod.safeguarded);
                    // Optional.ofNullable plus orElse(null) on decode lets a missing group root
                    // round-trip as null instead of failing in the UUID codec.
                    SubLevelEntry.OPTIONAL_UUID_CODEC.encode(buf, Optional.ofNullable(mod.groupRoot));
                    // Same empty-string substitution as creatorName: a null owner source arrives
                    // on the client as "".
                    ByteBufCodecs.STRING_UTF8.encode(buf, mod.ownerSource != null ? mod.ownerSource : "");
                    SubLevelEntry.STRANDED_CODEC.encode(buf, Optional.ofNullable(mod.stranded));
                },
                buf -> new ModerationInfo(
                    ByteBufCodecs.VAR_LONG.decode(buf),
                    ByteBufCodecs.BOOL.decode(buf),
                    ByteBufCodecs.BOOL.decode(buf),
                    ByteBufCodecs.BOOL.decode(buf),
                    BlockPos.STREAM_CODEC.decode(buf),
                    SizeInfo.STREAM_CODEC.decode(buf),
                    ByteBufCodecs.STRING_UTF8.decode(buf),
                    ByteBufCodecs.BOOL.decode(buf),
                    SubLevelEntry.OPTIONAL_UUID_CODEC.decode(buf).orElse(null),
                    ByteBufCodecs.STRING_UTF8.decode(buf),
                    SubLevelEntry.STRANDED_CODEC.decode(buf).orElse(null)
                )
            );

        /** Group-root id, or {@code null} when there is none. */
        @Nullable
        public UUID groupRoot() {
            return groupRoot;
        }

        /** Stranded classification, or {@code null} when not stranded. */
        @Nullable
        public Stranded stranded() {
            return stranded;
        }
    }

    /**
     * OR'd classification flags ({@link #STRANDED}, {@link #RUNAWAY},
     * {@link #TOO_BIG}) plus details of the runaway, its distance, and the
     * member and chunk counts.
     */
    public record Stranded(
        int flags,
        @Nullable UUID runawayId,
        String runawayName,
        BlockPos runawayPos,
        int distanceBlocks,
        int members,
        int chunks
    ) {
        /**
         * Bit values are distinct powers of two so they can be OR'd together. For example, a
         * stranded, oversized group has flags STRANDED | TOO_BIG = 1 | 4 = 5.
         */
        public static final int STRANDED = 1;
        public static final int RUNAWAY = 2;
        public static final int TOO_BIG = 4;

        /**
         * Returns true when any bit of the argument is set in flags. With flags 5, has(TOO_BIG)
         * gives 5 & 4 = 4, which is true, and has(RUNAWAY) gives 5 & 2 = 0, which is false. has(0)
         * is always false.
         */
        public boolean has(int flag) {
            return (flags & flag) != 0;
        }

        /**
         * {@link #runawayId}, sent on the wire as an {@code Optional} so
         * {@code null} round-trips.
         */
        @Nullable
        public UUID runawayId() {
            return runawayId;
        }

        public static final StreamCodec<RegistryFriendlyByteBuf, Stranded> STREAM_CODEC =
            StreamCodec.of(
                (buf, info) -> {
                    // Order is flags, optional runaway id, name, position, distance, members,
                    // chunks, matching the decoder below field for field.
                    ByteBufCodecs.VAR_INT.encode(buf, info.flags);
                    SubLevelEntry.OPTIONAL_UUID_CODEC.encode(
                        buf, Optional.ofNullable(info.runawayId));
                    ByteBufCodecs.STRING_UTF8.encode(buf, info.runawayName);
                    BlockPos.STREAM_CODEC.encode(buf, info.runawayPos);
                    ByteBufCodecs.VAR_INT.encode(buf, info.distanceBlocks);
                    ByteBufCodecs.VAR_INT.encode(buf, info.members);
                    ByteBufCodecs.VAR_INT.encode(buf, info.chunks);
                },
                buf -> new Stranded(
                    ByteBufCodecs.VAR_INT.decode(buf),
                    SubLevelEntry.OPTIONAL_UUID_CODEC.decode(buf).orElse(null),
                    ByteBufCodecs.STRING_UTF8.decode(buf),
                    BlockPos.STREAM_CODEC.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf)
                )
            );
    }

    /**
     * Size, mass and block statistics of a sub-level.
     */
    public record SizeInfo(
        int sizeX,
        int sizeY,
        int sizeZ,
        float mass,
        int blockCount,
        long blockTypeHash
    ) {
        /**
         * Placeholder for when the size isn't known; an all-zero size
         * counts as unknown.
         */
        public static final SizeInfo UNKNOWN = new SizeInfo(0, 0, 0, 0f, 0, 0L);

        /**
         * Casting sizeX to long first makes the whole product long. For example, 2000 × 2000 ×
         * 2000 = 8,000,000,000 exceeds the int range but fits here.
         */
        public long volume() {
            return (long) sizeX * sizeY * sizeZ;
        }

        /**
         * True if any axis is non-zero, so UNKNOWN reports false while a size such as (0, 5, 0)
         * still counts as known.
         */
        public boolean isKnown() {
            return sizeX != 0 || sizeY != 0 || sizeZ != 0;
        }

        /**
         * VAR_INT and VAR_LONG encode negative values at their maximum width, so a negative
         * blockTypeHash costs ten bytes on the wire. Mass is a fixed four-byte float.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, SizeInfo> STREAM_CODEC =
            StreamCodec.composite(
                ByteBufCodecs.VAR_INT, SizeInfo::sizeX,
                ByteBufCodecs.VAR_INT, SizeInfo::sizeY,
                ByteBufCodecs.VAR_INT, SizeInfo::sizeZ,
                ByteBufCodecs.FLOAT, SizeInfo::mass,
                ByteBufCodecs.VAR_INT, SizeInfo::blockCount,
                ByteBufCodecs.VAR_LONG, SizeInfo::blockTypeHash,
                SizeInfo::new
            );
    }
}
