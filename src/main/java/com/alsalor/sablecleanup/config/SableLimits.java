/*
 * Declares the operator limits as one NeoForge config spec with a limits section and a remote
 * section, built in the static block. The nested Editable enum exposes two of those values, the
 * render warning and the render cap, to the in-world Rules panel. It maps each constant to its
 * IntValue, clamps and saves writes, moves between round step values and formats counts such as
 * 250k. Each constant's id and description also serve as the config key and comment for its value,
 * so renaming an id renames the key in the file.
 */
package com.alsalor.sablecleanup.config;

import java.util.Locale;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Operator safety limits. 3D diagrams are built on the server's main thread, so an
 *  unthrottled viewer or one enormous build is a lag spike for everyone. */
public final class SableLimits {

    public static final ModConfigSpec SPEC;

    /**
     * Range 1..200 ticks; the default 10 is half a second at 20 ticks per second.
     */
    public static final ModConfigSpec.IntValue DIAGRAM_COOLDOWN_TICKS;
    public static final ModConfigSpec.IntValue LIVE_MAX_PER_SECOND;
    public static final ModConfigSpec.IntValue LIVE_MAX_STREAMS;
    public static final ModConfigSpec.IntValue RENDER_WARNING_BLOCKS;
    public static final ModConfigSpec.IntValue MAX_RENDER_BLOCKS;
    public static final ModConfigSpec.IntValue BACKUP_DAYS;
    public static final ModConfigSpec.IntValue ACTION_LOG_MONTHS;
    /**
     * 0 turns cleanup off; the upper bound 10080 minutes is 7 × 24 × 60, one week.
     */
    public static final ModConfigSpec.IntValue RAGDOLL_CLEANUP_MINUTES;
    /**
     * Example with the default 3724: a 37,240-byte file takes 37240 / 3724 = 10 seconds. The floor
     * of 256 keeps that division from producing very long waits.
     */
    public static final ModConfigSpec.IntValue SCHEMATIC_BYTES_PER_SECOND;
    public static final ModConfigSpec.IntValue MAX_SCHEMATIC_FILES;
    public static final ModConfigSpec.IntValue STRANDED_DISTANCE_CHUNKS;
    public static final ModConfigSpec.IntValue MAX_LOADER_CHUNKS;
    public static final ModConfigSpec.IntValue REMOTE_RANGE;
    public static final ModConfigSpec.IntValue REMOTE_PASTE_RANGE;
    public static final ModConfigSpec.IntValue REMOTE_MAX_COPY_VOLUME;
    public static final ModConfigSpec.BooleanValue REMOTE_COPY_ITEMS;

    /** The two operator limits that appear as editable rows in the in-world Rules panel.
     *  Both mean how many blocks a sub-level can make the server build just to draw it. */
    public enum Editable {
        /**
         * The id is the config key used in the static block below, and also the key in
         * SableRule.snapshot and byId.
         */
        RENDER_WARNING("renderWarningBlocks", "3D view: ask first above",
                "Sub-levels bigger than this (bounding-box volume, in blocks) show \"Render anyway\" instead of loading straight away."),
        RENDER_CAP("maxRenderBlocks", "3D view: never render above",
                "Hard cap, even with \"Render anyway\". The server builds the 3D view on its main thread, so a huge build here means a lag spike for everyone.");

        public final String id;
        public final String label;
        public final String description;

        Editable(final String id, final String label, final String description) {
            this.id = id;
            this.label = label;
            this.description = description;
        }

        /**
         * Chooses the handle by identity. Any constant other than RENDER_WARNING gets
         * MAX_RENDER_BLOCKS, so a new constant also needs its own branch here.
         */
        private ModConfigSpec.IntValue value() {
            return this == RENDER_WARNING ? RENDER_WARNING_BLOCKS : MAX_RENDER_BLOCKS;
        }

        public int get() {
            return value().get();
        }

        /** Sets and persists, clamped to {@link #MIN}..{@link #MAX}. */
        public void set(final int blocks) {
            // Clamping keeps the value inside the spec's own range. For example, set(500) stores
            // 1,000 and set(20_000_000) stores 10,000,000. The following save() writes the change
            // to the file.
            value().set(Math.max(MIN, Math.min(MAX, blocks)));
            value().save();
        }

        /**
         * These bounds are the same as the defineInRange bounds for both editable values, so any
         * clamped value is one the spec accepts.
         */
        public static final int MIN = 1_000;
        public static final int MAX = 10_000_000;

        /** Round values to step between. */
        private static final int[] STEPS = {
            1_000, 2_500, 5_000, 10_000, 25_000, 50_000, 100_000, 250_000,
            500_000, 1_000_000, 2_500_000, 5_000_000, 10_000_000 };

        /** The nearest step above/below {@code blocks}. */
        public static int step(final int blocks, final int direction) {
            // Any direction above zero steps up and anything else, zero included, steps down. Both
            // directions use strict comparison, so a value on the ladder moves to its neighbour
            // and a value off it snaps to the nearest rung. Up: 25,000 gives 50,000, 30,000 gives
            // 50,000, and 10,000,000 finds nothing larger and returns MAX. Down: 25,000 gives
            // 10,000, and 1,000 returns MIN.
            if (direction > 0) {
                for (final int step : STEPS) if (step > blocks) return step;
                return MAX;
            }
            for (int i = STEPS.length - 1; i >= 0; i--) if (STEPS[i] < blocks) return STEPS[i];
            return MIN;
        }

        /**
         * Returns null for an id that matches no constant, so callers must check before using the
         * result.
         */
        public static Editable byId(final String id) {
            for (final Editable value : values()) if (value.id.equals(id)) return value;
            return null;
        }

        /** "50k", "250k", "1M": abbreviated block counts for display. */
        public static String format(final int blocks) {
            // Thresholds are checked from largest to smallest. For example, 2,500,000 gives
            // "2.5M", 250,000 gives "250k", 2,500 gives "2.5k" and 999 stays "999".
            if (blocks >= 1_000_000) return trim(blocks / 1_000_000.0) + "M";
            if (blocks >= 1_000) return trim(blocks / 1_000.0) + "k";
            return Integer.toString(blocks);
        }

        private static String trim(final double value) {
            // Whole quotients print with no decimal part, so 250.0 becomes "250". Others get one
            // decimal, and Locale.ROOT keeps the separator a dot in every locale.
            return value == Math.floor(value) ? Long.toString((long) value)
                    : String.format(Locale.ROOT, "%.1f", value);
        }
    }

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        b.push("limits");
        // Everything up to the pop goes under limits; the four remote values after it go under a
        // separate remote section.
        DIAGRAM_COOLDOWN_TICKS = b.comment("Minimum ticks between one player's 3D-view loads (20 = 1 second). Requests arriving faster are merged: only the newest is served once the cooldown ends, so scrolling through the list stays cheap.")
                .defineInRange("diagramCooldownTicks", 10, 1, 200);
        LIVE_MAX_PER_SECOND = b.comment("Most Live view updates one player gets per second (needs the live permission). Also caps 3D-view add-ons such as Blender export, which use the same stream.")
                .defineInRange("liveMaxPerSecond", 20, 1, 20);
        LIVE_MAX_STREAMS = b.comment("Most players streaming Live view at once, server-wide. Past it, new viewers get no updates.")
                .defineInRange("liveMaxStreams", 8, 1, 200);
        // The comments for the two editable values reuse Editable's description strings, so the
        // file and the Rules panel show the same text.
        RENDER_WARNING_BLOCKS = b.comment(Editable.RENDER_WARNING.description + " Also editable in-game from the Rules panel.")
                .defineInRange(Editable.RENDER_WARNING.id, 25_000, Editable.MIN, Editable.MAX);
        MAX_RENDER_BLOCKS = b.comment(Editable.RENDER_CAP.description + " Also editable in-game from the Rules panel.")
                .defineInRange(Editable.RENDER_CAP.id, 250_000, Editable.MIN, Editable.MAX);
        RAGDOLL_CLEANUP_MINUTES = b.comment("Remove Sable ragdolls (players' and mobs') older than this many minutes, whole ragdoll at once. 0 = off. "
                        + "Ragdolls are never saved into Sable Cleanup's tracking files either way.")
                .defineInRange("ragdollCleanupMinutes", 0, 0, 10080);
        BACKUP_DAYS = b.comment("Before Delete or Disassemble, save the sub-level's blocks as a structure file in <world>/sablecleanup/backups/ (load it with a "
                        + "structure block or Create's Schematicannon) and keep it this many days. 0 = no backups.")
                .defineInRange("backupDays", 7, 0, 365);
        ACTION_LOG_MONTHS = b.comment("Keep this many months of action logs (<world>/sablecleanup/actions-YYYY-MM.log); older files are deleted at server start. 0 = keep forever.")
                .defineInRange("actionLogMonths", 12, 0, 1200);
        SCHEMATIC_BYTES_PER_SECOND = b.comment("Schematic transfer speed per player, in bytes per second. \"Load into schematic\" of an N-byte file takes N / this many seconds "
                        + "(at least 1). After an N-byte .nbt file is dropped on the Schematics tab, the next waits that long. "
                        + "The default, 3724, is twice a default Create Schematic Table (1024 bytes every 11 ticks).")
                .defineInRange("schematicBytesPerSecond", 3724, 256, 100_000_000);
        MAX_SCHEMATIC_FILES = b.comment("Most .nbt files the server's shared schematics folder may hold before dropping files on the Schematics tab is refused "
                        + "(replacing a file of the same name always works). Stops a client filling the disk.")
                .defineInRange("maxSchematicFiles", 500, 1, 100_000);
        STRANDED_DISTANCE_CHUNKS = b.comment("An unloaded sub-level saved more than this many chunks from where it sits is listed as Stranded: "
                        + "Sable saved its whole group out where one member ran off, and won't load it in normal play. Checked at server start.")
                .defineInRange("strandedDistanceChunks", 32, 2, 1_000_000);
        MAX_LOADER_CHUNKS = b.comment("Most chunks Sable Cleanup loads at once to bring back one unloaded sub-level and the builds saved with it "
                        + "(acting on it from the list). Bigger groups are refused; teleport to them instead.")
                .defineInRange("maxLoaderChunks", 512, 1, 10_000);
        b.pop();
        b.push("remote");
        REMOTE_RANGE = b.comment("How far away, in blocks, the Sable Remote can grab a build, and the farthest it holds one while carrying.")
                .defineInRange("remoteRange", 256, 8, 1024);
        REMOTE_PASTE_RANGE = b.comment("How far away, in blocks, the Sable Remote can paste its copy.")
                .defineInRange("remotePasteRange", 96, 8, 512);
        REMOTE_MAX_COPY_VOLUME = b.comment("Biggest build the Sable Remote can copy, as bounding-box volume in blocks (width x height x length).")
                .defineInRange("remoteMaxCopyVolume", 2_000_000, 1000, 50_000_000);
        // Each string passed to comment becomes its own comment line above remoteCopyItems.
        REMOTE_COPY_ITEMS = b.comment("Whether the Sable Remote's copies keep what's inside chests, barrels, furnaces and other containers.",
                        "false empties them in the copy, so Paste can't duplicate items. It clears the item list vanilla containers",
                        "and most modded ones save; storage that saves its items under another name still copies them.")
                .define("remoteCopyItems", true);
        b.pop();
        // Built last, so SPEC holds all sixteen values from both sections.
        SPEC = b.build();
    }

    private SableLimits() { }
}
