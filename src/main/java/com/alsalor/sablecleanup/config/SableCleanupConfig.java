/*
 * Builds one NeoForge config spec of client preferences in a static block, grouped into four
 * sections: list colouring thresholds, live view refresh rate, snap resolution and the remote pose
 * tuner switch. Each public field is a value handle that the rest of the mod reads with get(). The
 * handles and SPEC come from the same builder, so every handle belongs to SPEC.
 */
package com.alsalor.sablecleanup.config;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Client preferences. These tune how this player's client looks and behaves. */
public final class SableCleanupConfig {

    public static final ModConfigSpec SPEC;

    /**
     * Both day thresholds are doubles in 0..3650, so fractional days such as 0.5 are accepted;
     * both default to 7.
     */
    public static final ModConfigSpec.DoubleValue LONG_LIFE_DAYS;
    public static final ModConfigSpec.DoubleValue NO_MOVEMENT_DAYS;
    public static final ModConfigSpec.IntValue LIVE_REFRESH_PER_SECOND;

    /** Height of 3D view snaps. The width follows the view's shape. */
    public static final ModConfigSpec.EnumValue<SnapResolution> SNAP_RESOLUTION;

    /** Adds the {@code /remotepose} command: sliders for the held Sable Remote's pose in
     *  first person. */
    public static final ModConfigSpec.BooleanValue REMOTE_POSE_TUNER;

    /** Available snap heights, each with its display label. */
    public enum SnapResolution {
        P480(480, "480p"),
        P720(720, "720p"),
        P1080(1080, "1080p"),
        P1440(1440, "2K"),
        P2160(2160, "4K");

        public final int height;
        public final String label;

        SnapResolution(int height, String label) {
            this.height = height;
            this.label = label;
        }

        /**
         * Cycles through the sizes in declaration order and wraps from the last back to the first:
         * P2160 has ordinal 4, (4 + 1) % 5 = 0, so it returns P480.
         */
        public SnapResolution next() {
            SnapResolution[] all = values();
            return all[(ordinal() + 1) % all.length];
        }
    }

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        // Each push opens a named section in the config file, and the matching pop closes it. A
        // missing pop would nest the next section inside this one and change its keys' path.
        b.push("moderation_coloring");
        LONG_LIFE_DAYS = b.comment("A sub-level's row in the /sablecleanup list turns orange once it has existed for at least this many days.")
                .defineInRange("longLifeDays", 7.0, 0.0, 3650.0);
        NO_MOVEMENT_DAYS = b.comment("On top of longLifeDays, a sub-level's row turns red once it has also gone at least this many days without moving. "
                + "Movement of loaded sub-levels is checked in the background every few seconds.")
                .defineInRange("noMovementDays", 7.0, 0.0, 3650.0);
        b.pop();

        b.push("live_view");
        // The range allows up to 24 although the server simulates 20 per second, so 21 to 24 ask
        // for the same rate as 20.
        LIVE_REFRESH_PER_SECOND = b.comment("Live view: position updates per second requested from the server (it simulates 20 per second, so above 20 means every tick). "
                + "The 3D view interpolates between updates, so motion is smooth either way; higher is more precise but costs more network time.")
                .defineInRange("refreshPerSecond", 20, 1, 24);
        b.pop();

        b.push("screenshots");
        SNAP_RESOLUTION = b.comment("Height of 3D-view snaps: P480, P720, P1080, P1440 (2K) or P2160 (4K). The width follows the view's shape. "
                + "Bigger takes longer to capture and uses more memory; 4K can stutter on laptops.")
                .defineEnum("snapResolution", SnapResolution.P1080);
        b.pop();

        b.push("remote");
        REMOTE_POSE_TUNER = b.comment("Adds the /remotepose command: sliders for where the Sable Remote sits in first person, held and raised, and",
                        "the free hand. Saves to config/sablecleanup-remote-pose.json, which wins over the defaults until it's deleted.",
                        "Rejoin the world after turning this on.")
                .define("poseTuner", false);
        b.pop();

        // Called after every define, so SPEC holds all five values.
        SPEC = b.build();
    }

    private SableCleanupConfig() { }
}
