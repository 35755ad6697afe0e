package com.alsalor.sablecleanup.client.remote;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.alsalor.sablecleanup.SableCleanupTools;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Where the mod's models sit in the player's view: the first-person held
 * transform, the raised remote, and the hand that holds it, all edited by one
 * tuner.
 *
 * The first-person values are in Minecraft's item transform units. The raised
 * remote is aimed in screen space.
 *
 * Tuned values are saved to a json file in the config directory, so they
 * outlive a restart.
 */
public final class RemotePose {
    /**
     * One row of the editor: which value, what the screen calls it, its range,
     * and the two steps it moves in (a normal one and a finer one).
     */
    record Knob(String key, String label, float min, float max, float step, float fine) {}

    /** The first-person fields, in editor order. */
    static final List<Knob> HELD = List.of(
            new Knob("rotX", "Tilt", -180, 180, 1, 0.25f),
            new Knob("rotY", "Turn", -180, 180, 1, 0.25f),
            new Knob("rotZ", "Roll", -180, 180, 1, 0.25f),
            new Knob("x", "Left / right", -40, 40, 0.25f, 0.05f),
            new Knob("y", "Down / up", -40, 40, 0.25f, 0.05f),
            new Knob("z", "Away / near", -40, 40, 0.25f, 0.05f),
            new Knob("scale", "Size", 0.05f, 2, 0.01f, 0.002f));

    /** The raised remote's fields, in editor order. */
    static final List<Knob> RAISED = List.of(
            new Knob("rx", "Left / right", -0.6f, 0.6f, 0.005f, 0.001f),
            new Knob("ry", "Down / up", -0.6f, 0.6f, 0.005f, 0.001f),
            new Knob("rdist", "Distance", 0.2f, 1.5f, 0.01f, 0.002f),
            new Knob("rsize", "Size", 0.1f, 1.5f, 0.01f, 0.002f),
            new Knob("rlean", "Lean back", -60, 60, 1, 0.25f),
            new Knob("rturn", "Turn", -60, 60, 1, 0.25f),
            new Knob("rroll", "Roll", -60, 60, 1, 0.25f));

    /** The hand you hold the remote with: shoulder fields. */
    static final List<Knob> HAND = List.of(
            new Knob("hx", "Shoulder left / right", -1.5f, 1.5f, 0.01f, 0.002f),
            new Knob("hy", "Shoulder down / up", -2.0f, 0.5f, 0.01f, 0.002f),
            new Knob("hz", "Shoulder near / far", -1.0f, 1.0f, 0.01f, 0.002f),
            new Knob("hroll", "Arm roll", -180, 180, 1, 0.25f),
            new Knob("hsize", "Arm thickness", 0.1f, 1.5f, 0.01f, 0.002f),
            new Knob("hreach", "Hover above", 0, 0.15f, 0.002f, 0.0005f),
            new Knob("halpha", "Arm opacity", 0.05f, 1.0f, 0.01f, 0.002f));

    /**
     * The pretty printer is for the saved file; describe() uses a plain Gson.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    // The first-person (held) transform.
    float rotX, rotY, rotZ;
    float x, y, z;
    /**
     * Until heldSet, these are replaced by the item's display in current().
     */
    float scale = 1f;
    // The raised remote in screen space.
    float rx = 0.405f, ry = -0.2f;
    float rdist = 0.69f;
    float rsize = 0.72f;
    float rlean = -16f, rturn = 31, rroll = -10;
    // The hand the remote is held with, aimed off the player's arm.
    float hx = -0.18f, hy = -0.54f, hz = -0.2f;
    float hroll = 54;
    /** Thickness relative to the arm's own. */
    float hsize = 0.75f;
    float hreach = 0;
    /** 1 is a solid arm, lower shows the world through it. */
    float halpha = 0.42f;
    /** Set the first time a first-person field is changed: until then the
        first-person values come from the item's display instead. */
    boolean heldSet;

    /** Written back to the file by the tuner; null until one has been. */
    static RemotePose saved;
    /**
     * Set even when the file is missing or unreadable, so the disk is read at most once.
     */
    private static boolean loaded;
    private static RemotePose inUse;

    /** The pose to draw in, live in the tuner and otherwise the file's. */
    public static RemotePose live() {
        // A tuning in progress is drawn live; otherwise the cached saved pose is.
        return RemoteHand.tuning != null ? RemoteHand.tuning : inUse();
    }

    /** Whether the hand is mid-tune. */
    public static boolean tuning() {
        return RemoteHand.tuning != null;
    }

    /** The pose the world sees, cached until it is changed, saved or forgotten. */
    static RemotePose inUse() {
        // Built once and reused every frame until changed(), save() or forget() clears it.
        if (inUse == null) inUse = current();
        return inUse;
    }

    /** Drop the cached pose so the next frame reads a fresh save. */
    static void changed() {
        inUse = null;
    }

    static Path file() {
        return FMLPaths.CONFIGDIR.get()
                .resolve("sablecleanup-remote-pose.json");
    }

    /** What is saved, or null. The first call reads the disk. */
    static RemotePose saved() {
        // A read failure leaves saved null, so the shipped values are used.
        if (!loaded) {
            loaded = true;
            Path f = file();
            if (Files.isRegularFile(f)) {
                try (Reader r = Files.newBufferedReader(f)) {
                    // Fields absent from the json keep their default values.
                    saved = GSON.fromJson(r, RemotePose.class);
                } catch (Exception e) {
                    SableCleanupTools.LOGGER.warn("Can't read {}", f, e);
                }
            }
        }
        return saved;
    }

    /** Where the editor starts from: the save, else the shipped values. */
    static RemotePose current() {
        RemotePose s = saved();
        // A save whose first-person fields were never set takes them from the
        // item's display instead.
        if (s != null && s.heldSet) return s.copy();

        // Copies so the editor's changes never reach the cached save.
        RemotePose p = s != null ? s.copy() : new RemotePose();
        // Minecraft's held-item display for this item: rotation, translation, scale.
        float[] d = RemoteModel.heldDisplay;
        // With no display known, the saved or zero held values stand.
        if (d != null) {
            p.rotX = d[0]; p.rotY = d[1]; p.rotZ = d[2];
            p.x = d[3]; p.y = d[4]; p.z = d[5];
            p.scale = d[6];
        }
        return p;
    }

    static void save(RemotePose pose) {
        // Stores a copy so later edits to the tuning pose don't change what is saved.
        saved = pose.copy();
        // Marks loaded so a later saved() won't overwrite this with the disk.
        loaded = true;
        // Cleared so the world picks up the new save on the next frame.
        inUse = null;
        try (Writer w = Files.newBufferedWriter(file())) {
            GSON.toJson(saved, w);
        } catch (Exception e) {
            SableCleanupTools.LOGGER.warn("Can't write {}", file(), e);
        }
    }

    /** Throw the tuning away, so the next start is back to the shipped pose. */
    static void forget() {
        saved = null;
        // Prevents saved() from reloading a file the delete failed to remove.
        loaded = true;
        inUse = null;
        try {
            Files.deleteIfExists(file());
        } catch (Exception e) {
            SableCleanupTools.LOGGER.warn("Can't delete {}", file(), e);
        }
    }

    /**
     * A json round trip copies every field, including heldSet.
     */
    RemotePose copy() {
        // Through Gson so a live tuning and a call site never alias.
        return GSON.fromJson(GSON.toJson(this), RemotePose.class);
    }

    /** The hand pose, in the order of {@code HAND}. */
    public float[] hand() {
        float[] out = new float[HAND.size()];
        // The array order follows HAND: position, roll, size, reach, opacity.
        for (int i = 0; i < out.length; i++) out[i] = get(HAND.get(i).key);
        return out;
    }

    public float get(String key) {
        return switch (key) {
            case "rotX" -> rotX; case "rotY" -> rotY; case "rotZ" -> rotZ;
            case "x" -> x; case "y" -> y; case "z" -> z; case "scale" -> scale;
            case "rx" -> rx; case "ry" -> ry; case "rdist" -> rdist; case "rsize" -> rsize;
            case "rlean" -> rlean; case "rturn" -> rturn; case "rroll" -> rroll;
            case "hx" -> hx; case "hy" -> hy; case "hz" -> hz;
            case "hroll" -> hroll; case "hsize" -> hsize; case "hreach" -> hreach;
            case "halpha" -> halpha;
            // Unknown keys read as 0 rather than failing.
            default -> 0;
        };
    }

    /**
     * Takes v as given; nothing here clamps it to the knob's range.
     */
    void set(String key, float v) {
        switch (key) {
            case "rotX" -> rotX = v; case "rotY" -> rotY = v; case "rotZ" -> rotZ = v;
            case "x" -> x = v; case "y" -> y = v; case "z" -> z = v; case "scale" -> scale = v;
            case "rx" -> rx = v; case "ry" -> ry = v; case "rdist" -> rdist = v; case "rsize" -> rsize = v;
            case "rlean" -> rlean = v; case "rturn" -> rturn = v; case "rroll" -> rroll = v;
            case "hx" -> hx = v; case "hy" -> hy = v; case "hz" -> hz = v;
            case "hroll" -> hroll = v; case "hsize" -> hsize = v; case "hreach" -> hreach = v;
            case "halpha" -> halpha = v;
            default -> {}
        }
        // Any held field edit, even to the same value, marks the held transform as set.
        if (HELD.stream().anyMatch(k -> k.key.equals(key))) heldSet = true;
    }

    /**
     * The pose as json: the {@code firstperson_righthand} display, the raised
     * remote's fields and the hand's fields, rounded to three decimals.
     */
    String describe() {
        JsonObject held = new JsonObject();
        held.add("rotation", GSON.toJsonTree(new float[]{r(rotX), r(rotY), r(rotZ)}));
        held.add("translation", GSON.toJsonTree(new float[]{r(x), r(y), r(z)}));
        // One uniform scale written to all three axes, as the display format expects.
        held.add("scale", GSON.toJsonTree(new float[]{r(scale), r(scale), r(scale)}));

        JsonObject raised = new JsonObject();
        for (Knob k : RAISED) raised.addProperty(k.key, r(get(k.key)));

        JsonObject hand = new JsonObject();
        for (Knob k : HAND) hand.addProperty(k.key, r(get(k.key)));

        JsonObject all = new JsonObject();
        all.add("firstperson_righthand", held);
        all.add("raised", raised);
        all.add("hand", hand);
        return new Gson().toJson(all);
    }

    private static float r(float v) {
        // Rounds to three decimals: 0.40549 becomes 0.405.
        return Math.round(v * 1000f) / 1000f;
    }
}
