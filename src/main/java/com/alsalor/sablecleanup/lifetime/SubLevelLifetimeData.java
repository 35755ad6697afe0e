package com.alsalor.sablecleanup.lifetime;

import java.util.HashMap;
import java.util.Map;
import java.util.OptionalLong;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Tracks when each sub-level was first seen, persisted per level so ages survive restarts.
 *
 * <p>Times are wall-clock milliseconds since the Unix epoch.
 */
public class SubLevelLifetimeData extends SavedData {

    public static final String ID = "sablecleanup_lifetimes";

    /** Sub-level UUID -> when it was first observed, milliseconds since the Unix epoch. */
    private final Map<UUID, Long> createdAtMillis = new HashMap<>();

    public static SubLevelLifetimeData getOrCreate(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(SubLevelLifetimeData::new, SubLevelLifetimeData::load),
                ID);
    }

    private static SubLevelLifetimeData load(CompoundTag tag, HolderLookup.Provider provider) {
        SubLevelLifetimeData data = new SubLevelLifetimeData();
        CompoundTag entries = tag.getCompound("created_at");
        for (String key : entries.getAllKeys()) {
            data.createdAtMillis.put(UUID.fromString(key), entries.getLong(key));
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        CompoundTag entries = new CompoundTag();
        createdAtMillis.forEach((uuid, millis) -> entries.putLong(uuid.toString(), millis));
        tag.put("created_at", entries);
        return tag;
    }

    /**
     * Returns the recorded first-seen time for {@code subLevelId}, recording the current time
     * as that time if never seen before. Never overwrites an existing entry.
     */
    public long getOrRecordCreatedAt(UUID subLevelId) {
        Long existing = createdAtMillis.get(subLevelId);
        if (existing != null) {
            return existing;
        }
        // Wall-clock time, so the recorded age is unaffected by server tick rate or pauses but
        // follows system clock changes.
        long now = System.currentTimeMillis();
        createdAtMillis.put(subLevelId, now);
        setDirty();
        return now;
    }

    /**
     * In-memory first-seen times used by {@link #getOrRecordTransient}; never saved.
     */
    private final Map<UUID, Long> transientCreatedAt = new HashMap<>();

    /** The saved first-seen time if there is one, else an in-memory one recorded on first call. */
    public long getOrRecordTransient(UUID subLevelId) {
        Long saved = createdAtMillis.get(subLevelId);
        // A saved time always takes precedence; the in-memory time is only used until one is
        // saved, and is lost on restart.
        return saved != null ? saved : transientCreatedAt.computeIfAbsent(subLevelId, id -> System.currentTimeMillis());
    }

    public OptionalLong getCreatedAt(UUID subLevelId) {
        Long value = createdAtMillis.get(subLevelId);
        return value == null ? OptionalLong.empty() : OptionalLong.of(value);
    }

    /** Snapshot of every sub-level with a saved first-seen time. */
    public Set<UUID> getAllKnownIds() {
        return Set.copyOf(createdAtMillis.keySet());
    }

    /** Drop a sub-level's saved and in-memory first-seen times. */
    public void forget(UUID subLevelId) {
        // Both maps are cleared so a later reappearance of the same id starts a fresh age.
        transientCreatedAt.remove(subLevelId);
        if (createdAtMillis.remove(subLevelId) != null) {
            setDirty();
        }
    }
}
