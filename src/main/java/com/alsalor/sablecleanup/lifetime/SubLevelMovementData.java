package com.alsalor.sablecleanup.lifetime;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Persists "last time this sub-level moved" timestamps across world reloads.
 *
 * <p>This class persists a {@link Pose3d} + {@code lastMovedAtMillis} per
 * sub-level UUID, stored in the level's {@link SavedData}.
 *
 * <p>Accounting model: when {@link #getOrUpdateLastMovedAt(UUID, Pose3dc)} is
 * called, the currently-supplied pose is compared against what's stored.
 *
 * <ul>
 *   <li>First observation (no record): {@code lastMovedAt} = now, pose stored.
 *   <li>Pose differs from stored: {@code lastMovedAt} = now, pose stored.
 *       Clock was just reset.
 *   <li>Pose within tolerance of stored: {@code lastMovedAt} and stored pose
 *       unchanged. Clock keeps counting.
 * </ul>
 */
public class SubLevelMovementData extends SavedData {

    public static final String ID = "sablecleanup_movement";

    /** Movement below 0.05 blocks and 0.5 degrees does not count as moving. */
    private static final double POSITION_TOLERANCE = 0.05;
    private static final double ANGLE_TOLERANCE = Math.toRadians(0.5);

    private final Map<UUID, Record> records = new HashMap<>();

    public static SubLevelMovementData getOrCreate(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new Factory<>(SubLevelMovementData::new,
                        SubLevelMovementData::load),
                ID);
    }

    private static SubLevelMovementData load(CompoundTag tag, HolderLookup.Provider registries) {
        SubLevelMovementData data = new SubLevelMovementData();
        CompoundTag records = tag.getCompound("records");
        for (String key : records.getAllKeys()) {
            CompoundTag rec = records.getCompound(key);
            Pose3d pose = new Pose3d(
                    new Vector3d(rec.getDouble("px"), rec.getDouble("py"), rec.getDouble("pz")),
                    new Quaterniond(
                            rec.getDouble("ox"), rec.getDouble("oy"),
                            rec.getDouble("oz"), rec.getDouble("ow")),
                    new Vector3d(rec.getDouble("rx"), rec.getDouble("ry"), rec.getDouble("rz")),
                    new Vector3d(1, 1, 1));
            // Keys are UUID strings written by save; any other key would make fromString throw.
            data.records.put(UUID.fromString(key),
                    new Record(pose, rec.getLong("lastMovedAt")));
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag records = new CompoundTag();
        this.records.forEach((uuid, record) -> {
            CompoundTag rec = new CompoundTag();
            rec.putDouble("px", record.pose.position().x());
            rec.putDouble("py", record.pose.position().y());
            rec.putDouble("pz", record.pose.position().z());
            rec.putDouble("ox", record.pose.orientation().x());
            rec.putDouble("oy", record.pose.orientation().y());
            rec.putDouble("oz", record.pose.orientation().z());
            rec.putDouble("ow", record.pose.orientation().w());
            rec.putDouble("rx", record.pose.rotationPoint().x());
            rec.putDouble("ry", record.pose.rotationPoint().y());
            rec.putDouble("rz", record.pose.rotationPoint().z());
            rec.putLong("lastMovedAt", record.lastMovedAtMillis);
            records.put(uuid.toString(), rec);
        });
        tag.put("records", records);
        return tag;
    }

    /**
     * Update this sub-level's last-moved timestamp based on the supplied pose.
     * Returns the current (possibly updated) {@code lastMovedAt} time.
     */
    public long getOrUpdateLastMovedAt(UUID subLevelId, Pose3dc currentPose) {
        // Wall-clock milliseconds survive reloads, unlike game ticks. A system clock change shifts
        // every idle duration.
        long now = System.currentTimeMillis();
        Record existing = this.records.get(subLevelId);

        if (existing == null) {
            // First observation — start the clock.
            this.records.put(subLevelId, new Record(new Pose3d(currentPose), now));
            this.setDirty();
            return now;
        }

        // A pose counts as moved only when it leaves the tolerance of the last stored pose. Slow
        // drift below tolerance on every check never resets the clock, because the stored pose is
        // not updated on those checks.
        if (!currentPose.withinTolerance(existing.pose, POSITION_TOLERANCE, ANGLE_TOLERANCE)) {
            // The stored pose is updated in place, and the Record that owns it is kept.
            existing.pose.set(currentPose);
            existing.lastMovedAtMillis = now;
            this.setDirty();
            return now;
        }

        return existing.lastMovedAtMillis;
    }

    /** Look up the last-moved timestamp without updating it. Returns {@code now} if unknown. */
    public long getLastMovedAt(UUID subLevelId) {
        Record existing = this.records.get(subLevelId);
        // An unknown id reports now, which reads as "just moved" instead of long idle.
        return existing != null ? existing.lastMovedAtMillis : System.currentTimeMillis();
    }

    /** Remove tracking for a sub-level. */
    public void forget(UUID subLevelId) {
        if (this.records.remove(subLevelId) != null) {
            this.setDirty();
        }
    }

    public Set<UUID> getAllKnownIds() {
        return Set.copyOf(this.records.keySet());
    }

    /**
     * The timestamp is mutable so an unchanged pose and a moved pose both work on the same Record
     * without reallocating it.
     */
    private static final class Record {
        private final Pose3d pose;
        private long lastMovedAtMillis;

        private Record(Pose3d pose, long lastMovedAtMillis) {
            this.pose = pose;
            this.lastMovedAtMillis = lastMovedAtMillis;
        }
    }
}
