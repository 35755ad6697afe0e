/*
 * Caches what earlier scans found in each storage file, keyed by file name together with that
 * file's modification time and size, and saves it as level data under ID. A lookup through get is
 * a hit only when both numbers still match what put stored, so a caller can skip reading unchanged
 * files and scan only the rest. retainOnly prunes files that are gone, and found merges every
 * file's list into one. Stranded results from the last pass are kept beside it in memory only, so
 * they are empty after a reload.
 */
package com.alsalor.sablecleanup.unloaded;

import com.alsalor.sablecleanup.network.SubLevelEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * What earlier scans found, per storage file, plus the stranded results of the
 * last pass. A file's entries are only reused while its modification time and
 * size are unchanged.
 */
public class SubLevelScanCache extends SavedData {

    public static final String ID = "sablecleanup_scan_cache";
    /**
     * Changing this makes load discard all stored entries, which forces a full rescan.
     */
    private static final int VERSION = 2;

    public record Region(long modified, long size, List<UnloadedSubLevelScanner.Found> found) { }

    private final Map<String, Region> regions = new HashMap<>();
    /** Not persisted. */
    private Map<UUID, SubLevelEntry.Stranded> stranded = Map.of();

    public static SubLevelScanCache getOrCreate(ServerLevel level) {
        // Uses load when saved data exists under ID; otherwise it starts from an empty cache built
        // by the no-argument constructor.
        return level.getDataStorage().computeIfAbsent(
            new SavedData.Factory<>(SubLevelScanCache::new, SubLevelScanCache::load),
            ID);
    }

    private static SubLevelScanCache load(CompoundTag tag, HolderLookup.Provider registries) {
        SubLevelScanCache cache = new SubLevelScanCache();
        // Another format version reads as empty, so the next scan reads everything again.
        if (tag.getInt("version") != VERSION) return cache;
        CompoundTag regionsTag = tag.getCompound("regions");
        for (String region : regionsTag.getAllKeys()) {
            CompoundTag entry = regionsTag.getCompound(region);
            List<UnloadedSubLevelScanner.Found> found = new ArrayList<>();
            for (Tag foundTag : entry.getList("found", Tag.TAG_COMPOUND)) {
                CompoundTag foundEntry = (CompoundTag) foundTag;
                // Each field is read back in the form save writes it: packed longs for positions
                // and chunks, and an absent label tag meaning null.
                found.add(new UnloadedSubLevelScanner.Found(
                    foundEntry.getUUID("id"),
                    BlockPos.of(foundEntry.getLong("pos")),
                    foundEntry.contains("label") ? foundEntry.getString("label") : null,
                    new ChunkPos(foundEntry.getLong("holding")),
                    foundEntry.getUUID("group"),
                    new ChunkPos(foundEntry.getLong("foot_min")),
                    new ChunkPos(foundEntry.getLong("foot_max"))));
            }
            cache.regions.put(region, new Region(entry.getLong("modified"), entry.getLong("size"), found));
        }
        return cache;
    }

    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag regionsTag = new CompoundTag();
        regions.forEach((region, entry) -> {
            CompoundTag regionTag = new CompoundTag();
            regionTag.putLong("modified", entry.modified());
            regionTag.putLong("size", entry.size());
            ListTag foundTag = new ListTag();
            for (UnloadedSubLevelScanner.Found found : entry.found()) {
                CompoundTag foundEntry = new CompoundTag();
                foundEntry.putUUID("id", found.id());
                foundEntry.putLong("pos", found.pos().asLong());
                // A null label is left out rather than written, and load turns its absence back
                // into null.
                if (found.label() != null) foundEntry.putString("label", found.label());
                foundEntry.putLong("holding", found.holding().toLong());
                foundEntry.putUUID("group", found.group());
                foundEntry.putLong("foot_min", found.footMin().toLong());
                foundEntry.putLong("foot_max", found.footMax().toLong());
                foundTag.add(foundEntry);
            }
            regionTag.put("found", foundTag);
            regionsTag.put(region, regionTag);
        });
        tag.putInt("version", VERSION);
        tag.put("regions", regionsTag);
        return tag;
    }

    /** The cached sub-levels of a file, or null when the file changed or was never seen. */
    public List<UnloadedSubLevelScanner.Found> get(String region, long modified, long size) {
        Region entry = regions.get(region);
        return entry != null && entry.modified() == modified && entry.size() == size ? entry.found() : null;
    }

    public void put(String region, long modified, long size, List<UnloadedSubLevelScanner.Found> found) {
        // List.copyOf keeps an unmodifiable copy, so later edits to the caller's list don't change
        // the cache, and it throws on null elements. setDirty makes the level write the new entry
        // on its next save.
        regions.put(region, new Region(modified, size, List.copyOf(found)));
        setDirty();
    }

    /** Drops entries for files not in the given set. */
    public void retainOnly(Set<String> existing) {
        // retainAll reports true only if it removed something. For example, cached {a, b} with
        // existing {a, c} drops b and marks the data dirty, while existing {a, b, c} changes
        // nothing and saves nothing.
        if (regions.keySet().retainAll(existing)) {
            setDirty();
        }
    }

    public List<UnloadedSubLevelScanner.Found> found() {
        // Builds a new list on every call, ordered by HashMap iteration rather than by file.
        return regions.values().stream().flatMap(region -> region.found().stream()).toList();
    }

    /** Which unloaded sub-levels are stranded, keyed by sub-level id. */
    public Map<UUID, SubLevelEntry.Stranded> stranded() {
        return stranded;
    }

    public void setStranded(Map<UUID, SubLevelEntry.Stranded> stranded) {
        // Copied without setDirty, because this map is never written by save.
        this.stranded = Map.copyOf(stranded);
    }
}
