package com.alsalor.sablecleanup.actions;

import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniondc;
import org.joml.Vector3dc;

/**
 * Remembers which sub-levels are locked, and holds the physics constraint that pins each in place.
 *
 * <p>The pin is a fixed constraint from Sable's physics API, attached to the sub-level at its current pose. To move a
 * locked sub-level, its current pin is replaced by a new one at the destination.
 *
 * <p>The constraint class and the pipeline method are found by reflection, so a Sable version without them reads as
 * "can't do that" instead of failing to load. Only the list of locked sub-levels is saved; their pins are re-made by
 * {@link #applyLockIfNeeded(SubLevel)}.
 */
public class SubLevelLockData extends SavedData {

    public static final String ID = "sablecleanup_locks";

    // Construction and registration of the pinning constraint, resolved up front.
    private static final Constructor<?> CONFIG = findConfig();
    private static final Method ADD = findAdd();

    /** Whether this Sable version exposes the constraint API we need. */
    public static boolean supported() {
        return CONFIG != null && ADD != null;
    }

    /**
     * Tries each candidate class name in turn, since the constraint class may sit in either
     * package; the first that resolves with a (Vector3dc, Vector3dc, Quaterniondc) constructor
     * wins, and null means pinning is unsupported.
     */
    private static Constructor<?> findConfig() {
        for (String type : new String[]{"constraint.FixedConstraintConfiguration", "constraint.fixed.FixedConstraintConfiguration"}) {
            try {
                return Class.forName("dev.ryanhcode.sable.api.physics." + type)
                        .getConstructor(Vector3dc.class, Vector3dc.class, Quaterniondc.class);
            } catch (ReflectiveOperationException | LinkageError ignored) {
            }
        }
        return null;
    }

    private static Method findAdd() {
        try {
            for (Method m : Class.forName("dev.ryanhcode.sable.api.physics.PhysicsPipeline").getMethods()) {
                // Matches by name and parameter count only, so the first three-argument
                // addConstraint found is used; the call in pin passes (pipeline, null, subLevel,
                // config) to it.
                if (m.getName().equals("addConstraint") && m.getParameterCount() == 3) {
                    return m;
                }
            }
        } catch (ReflectiveOperationException | LinkageError ignored) {
        }
        return null;
    }

    private final Map<UUID, Lock> locks = new HashMap<>();
    private ServerLevel level;

    private SubLevelLockData(ServerLevel level) {
        this.level = level;
    }

    /** {@code level} must be the sub-level's own level, since its container is used for the pins. */
    public static SubLevelLockData getOrCreate(ServerLevel level) {
        // The factory captures the level from the first call, so the field is reassigned below to
        // keep the pins using the level passed in now.
        SubLevelLockData data = level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(() -> new SubLevelLockData(level), (tag, provider) -> load(level, tag)),
                ID);
        data.level = level;
        return data;
    }

    private static SubLevelLockData load(ServerLevel level, CompoundTag tag) {
        SubLevelLockData data = new SubLevelLockData(level);
        // Pins are not saved, so every loaded lock starts with a null handle; isLocked reports
        // false for these until applyLockIfNeeded re-pins them.
        for (Tag entry : tag.getList("locked", Tag.TAG_INT_ARRAY)) {
            UUID uuid = NbtUtils.loadUUID(entry);
            data.locks.put(uuid, new Lock(uuid, null));
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag list = new ListTag();
        // Only the ids are written, one int-array UUID per lock, matching the TAG_INT_ARRAY type
        // load reads back.
        list.addAll(locks.keySet().stream().map(NbtUtils::createUUID).toList());
        tag.put("locked", list);
        return tag;
    }

    /**
     * Locks a sub-level, or unlocks it if it already was.
     *
     * @return whether the sub-level is now locked.
     */
    public boolean toggle(UUID subLevelId) {
        // The sub-level is looked up first, so an id that is not currently loaded returns false
        // without changing any recorded lock, even one that exists.
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        ServerSubLevel subLevel = (ServerSubLevel) container.getSubLevel(subLevelId);
        if (subLevel == null) {
            return false;
        }
        if (!supported()) {
            return false;
        }
        Lock existing = locks.get(subLevelId);
        // Unlocking keys off the recorded lock, not a valid pin, so a recorded lock with a dead or
        // null pin is still removed here.
        if (existing != null) {
            locks.remove(subLevelId);
            existing.remove();
            setDirty();
            return false;
        }
        // With pinning supported a new handle is expected here; pin throws IllegalStateException
        // when the reflective call fails, and nothing is recorded in that case.
        PhysicsConstraintHandle handle = addConstraint(container, subLevel);
        locks.put(subLevelId, new Lock(subLevelId, handle));
        setDirty();
        return true;
    }

    public boolean isLocked(UUID subLevelId) {
        Lock lock = locks.get(subLevelId);
        // Requires a live pin, so a lock that is recorded but not pinned (after load or unpin)
        // counts as not locked here; isLockRecorded covers that case.
        return lock != null && lock.handle != null && lock.handle.isValid();
    }

    /** Every sub-level this table has a lock recorded for. */
    public Set<UUID> getAllKnownIds() {
        return Set.copyOf(locks.keySet());
    }

    /** Whether a lock is recorded for this sub-level, whether or not its pin currently exists. */
    public boolean isLockRecorded(UUID subLevelId) {
        return locks.containsKey(subLevelId);
    }

    /**
     * If this sub-level is locked but its pin is missing or no longer valid, pin it now at its current spot.
     * It does nothing once a valid pin exists.
     */
    public void applyLockIfNeeded(SubLevel subLevel) {
        Lock lock = locks.get(subLevel.getUniqueId());
        // A valid existing pin is kept as is, so calling this every time a sub-level appears
        // cannot stack duplicate constraints.
        if (lock != null && (lock.handle == null || !lock.handle.isValid())) {
            ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
            PhysicsConstraintHandle handle = addConstraint(container, (ServerSubLevel) subLevel);
            // No setDirty here, because only the handle changes and handles are never saved.
            locks.put(lock.subLevelId, new Lock(lock.subLevelId, handle));
        }
    }

    /**
     * Re-pins an already-locked sub-level at the given position and orientation. Does nothing for a sub-level
     * that has no lock recorded.
     */
    public void pinAt(ServerSubLevel subLevel, Vector3dc position, Quaterniondc orientation) {
        // Only re-pins sub-levels that already have a lock recorded; this never creates a new
        // lock.
        if (!locks.containsKey(subLevel.getUniqueId())) {
            return;
        }
        // The old pin, if any, goes first, so only the new one holds the sub-level.
        locks.get(subLevel.getUniqueId()).remove();
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        // The new pin takes the current rotation point with the given position and orientation.
        PhysicsConstraintHandle handle = pin(container, subLevel, position, subLevel.logicalPose().rotationPoint(), orientation);
        locks.put(subLevel.getUniqueId(), new Lock(subLevel.getUniqueId(), handle));
    }

    /** Removes only the pin, leaving the sub-level recorded as locked so its pin can be re-made later. */
    public void unpin(SubLevel subLevel) {
        Lock lock = locks.get(subLevel.getUniqueId());
        if (lock != null) {
            lock.remove();
            // The entry stays with a null handle, so the sub-level remains recorded and
            // applyLockIfNeeded can re-pin it.
            locks.put(lock.subLevelId, new Lock(lock.subLevelId, null));
        }
    }

    /** Removes a lock registration entirely, along with its pin. */
    public void removeLock(UUID subLevelId) {
        Lock removed = locks.remove(subLevelId);
        if (removed != null) {
            removed.remove();
            setDirty();
        }
    }

    private static PhysicsConstraintHandle addConstraint(ServerSubLevelContainer container, ServerSubLevel subLevel) {
        return pin(container, subLevel, subLevel.logicalPose().position(), subLevel.logicalPose().rotationPoint(), subLevel.logicalPose().orientation());
    }

    private static PhysicsConstraintHandle pin(ServerSubLevelContainer container, ServerSubLevel subLevel,
                                               Vector3dc pos, Vector3dc rotPoint, Quaterniondc rot) {
        if (CONFIG == null || ADD == null) {
            return null;
        }
        try {
            // The null second argument is passed as is, and the third is the sub-level being
            // pinned.
            return (PhysicsConstraintHandle) ADD.invoke(container.physicsSystem().getPipeline(), null, subLevel,
                    CONFIG.newInstance(pos, rotPoint, rot));
        } catch (InvocationTargetException e) {
            // Unwraps the exception thrown inside Sable so the real cause is reported instead of
            // the reflection wrapper.
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * handle is null when the lock is recorded but has no pin, either after a load or after an
     * unpin.
     */
    private record Lock(UUID subLevelId, @Nullable PhysicsConstraintHandle handle) {
        private void remove() {
            if (handle != null) {
                handle.remove();
            }
        }
    }
}
