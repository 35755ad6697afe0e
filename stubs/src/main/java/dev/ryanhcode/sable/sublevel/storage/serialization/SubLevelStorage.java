// Stand-in for the physics add-on's sub-level storage (not served by any registry).
package dev.ryanhcode.sable.sublevel.storage.serialization;

import dev.ryanhcode.sable.sublevel.storage.holding.SavedSubLevelPointer;
import dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunk;
import dev.ryanhcode.sable.sublevel.storage.region.SubLevelRegionFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.ChunkPos;

/** Region files r.X.Z.slvlr in one folder per level, read and written through SubLevelRegionFile. */
public class SubLevelStorage {
    private final java.nio.file.Path folder;
    private final Map<String, SubLevelRegionFile> regions = new HashMap<>();

    public SubLevelStorage(java.nio.file.Path folder) {
        this.folder = folder;
    }

    public java.nio.file.Path getFolder() {
        return folder;
    }

    private SubLevelRegionFile region(ChunkPos chunk) {
        String name = SubLevelRegionFile.fileName(chunk);
        return regions.computeIfAbsent(name, n -> new SubLevelRegionFile(folder.resolve(n)));
    }

    /** The holding chunk at {@code chunk}, or null when nothing is filed there. */
    public SubLevelHoldingChunk attemptLoadHoldingChunk(ChunkPos chunk) {
        ListTag records = region(chunk).read(chunk);
        if (records == null) {
            return null;
        }
        List<SavedSubLevelPointer> pointers = new ArrayList<>();
        for (int i = 0; i < records.size(); i++) {
            pointers.add(new SavedSubLevelPointer(i, records.getCompound(i).getUUID("uuid")));
        }
        return new SubLevelHoldingChunk(chunk, pointers);
    }

    /** The record a pointer names, or null when it is gone. */
    public SubLevelData attemptLoadSubLevel(ChunkPos chunk, SavedSubLevelPointer pointer) {
        ListTag records = region(chunk).read(chunk);
        if (records == null || pointer.index() >= records.size()) {
            return null;
        }
        return new SubLevelData(records.getCompound(pointer.index()));
    }

    /** Files more records under {@code chunk}, replacing older records of the same sub-levels. */
    public void append(ChunkPos chunk, List<SubLevelData> data) {
        ListTag records = new ListTag();
        ListTag old = region(chunk).read(chunk);
        if (old != null) {
            for (Tag entry : old) {
                CompoundTag record = (CompoundTag) entry;
                if (data.stream().noneMatch(d -> d.uuid().equals(record.getUUID("uuid")))) {
                    records.add(record);
                }
            }
        }
        for (SubLevelData d : data) {
            records.add(d.fullTag());
        }
        region(chunk).write(chunk, records);
    }

    /** Takes every record filed under {@code chunk} out of storage and returns them. */
    public List<SubLevelData> take(ChunkPos chunk) {
        List<SubLevelData> data = new ArrayList<>();
        ListTag records = region(chunk).read(chunk);
        if (records != null) {
            for (int i = 0; i < records.size(); i++) {
                data.add(new SubLevelData(records.getCompound(i)));
            }
            region(chunk).write(chunk, new ListTag());
        }
        return data;
    }
}
