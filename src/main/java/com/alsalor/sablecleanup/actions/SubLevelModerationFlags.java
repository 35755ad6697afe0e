package com.alsalor.sablecleanup.actions;

import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The sets of sub-levels that have been booted, ignored or safeguarded, saved with the level.
 */
public class SubLevelModerationFlags extends SavedData {

    public static final String ID = "sablecleanup_moderation";

    private final Set<UUID> booted = new HashSet<>();
    private final Set<UUID> ignored = new HashSet<>();
    private final Set<UUID> safeguarded = new HashSet<>();

    private ServerLevel level;

    private SubLevelModerationFlags(ServerLevel level) {
        this.level = level;
    }

    public static SubLevelModerationFlags getOrCreate(ServerLevel level) {
        SubLevelModerationFlags data = level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(() -> new SubLevelModerationFlags(level), (tag, provider) -> load(level, tag)),
                ID);
        // The factory captures the level from the first call; reassigning keeps toggleBoot using
        // the current level's lock data.
        data.level = level;
        return data;
    }

    private static SubLevelModerationFlags load(ServerLevel level, CompoundTag tag) {
        SubLevelModerationFlags data = new SubLevelModerationFlags(level);
        for (Tag entry : tag.getList("booted", Tag.TAG_INT_ARRAY)) {
            data.booted.add(NbtUtils.loadUUID(entry));
        }
        for (Tag entry : tag.getList("ignored", Tag.TAG_INT_ARRAY)) {
            data.ignored.add(NbtUtils.loadUUID(entry));
        }
        for (Tag entry : tag.getList("safeguarded", Tag.TAG_INT_ARRAY)) {
            data.safeguarded.add(NbtUtils.loadUUID(entry));
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag bootedList = new ListTag();
        bootedList.addAll(booted.stream().map(NbtUtils::createUUID).toList());
        tag.put("booted", bootedList);
        ListTag ignoredList = new ListTag();
        ignoredList.addAll(ignored.stream().map(NbtUtils::createUUID).toList());
        tag.put("ignored", ignoredList);
        ListTag safeguardedList = new ListTag();
        safeguardedList.addAll(safeguarded.stream().map(NbtUtils::createUUID).toList());
        tag.put("safeguarded", safeguardedList);
        return tag;
    }

    public boolean isBooted(UUID subLevelId) {
        return booted.contains(subLevelId);
    }

    public boolean isIgnored(UUID subLevelId) {
        return ignored.contains(subLevelId);
    }

    /**
     * Toggles the boot flag on a sub-level and mirrors it as a lock pin from {@link SubLevelLockData}.
     * Returns the new boot state.
     */
    public boolean toggleBoot(SubLevel subLevel) {
        SubLevelLockData lockData = SubLevelLockData.getOrCreate(level);
        UUID id = subLevel.getUniqueId();
        // remove returns true only if the id was booted, so this one call both tests the flag and
        // clears it.
        if (booted.remove(id)) {
            // Unboot it: drop the flag and release the pin we put on it.
            if (lockData.isLocked(id)) {
                lockData.toggle(id);
            }
            setDirty();
            return false;
        }
        booted.add(id);
        // Boot it: pin it in place.
        if (!lockData.isLocked(id)) {
            // If the sub-level isn't loaded or pinning is unsupported, toggle does nothing, so the
            // boot flag is set without a pin.
            lockData.toggle(id);
        }
        setDirty();
        return true;
    }

    public boolean toggleIgnore(UUID subLevelId) {
        boolean wasIgnored = ignored.remove(subLevelId);
        if (!wasIgnored) {
            ignored.add(subLevelId);
        }
        setDirty();
        return !wasIgnored;
    }

    /** Whether the safeguard is on for this sub-level. */
    public boolean isSafeguarded(UUID subLevelId) {
        return safeguarded.contains(subLevelId);
    }

    public boolean toggleSafeguard(UUID subLevelId) {
        boolean wasGuarded = safeguarded.remove(subLevelId);
        if (!wasGuarded) {
            safeguarded.add(subLevelId);
        }
        setDirty();
        return !wasGuarded;
    }

    /** Every sub-level that has a moderation flag (booted, ignored, or safeguarded). */
    public Set<UUID> getAllKnownIds() {
        Set<UUID> out = new HashSet<>(booted);
        out.addAll(ignored);
        out.addAll(safeguarded);
        return out;
    }

    /** Clears the boot/ignore/safeguard flags for one sub-level. Harmless no-op if it had none. */
    public void clearFlags(UUID subLevelId) {
        // Non-short-circuit | makes all three removals run even after one has already succeeded.
        boolean changed = booted.remove(subLevelId) | ignored.remove(subLevelId) | safeguarded.remove(subLevelId);
        if (changed) {
            setDirty();
        }
    }
}
