// Stand-in for the physics add-on's region file r.X.Z.slvlr (not served by any registry).
package dev.ryanhcode.sable.sublevel.storage.region;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.ChunkPos;

/**
 * One gzip NBT file per SIDE_LENGTH x SIDE_LENGTH holding chunks, each chunk keeping the list of sub-level records
 * filed under it.
 */
public class SubLevelRegionFile {
    public static final int SIDE_LENGTH = 32;

    private final Path file;
    private CompoundTag chunks;

    public SubLevelRegionFile(Path file) {
        this.file = file;
    }

    public static String fileName(ChunkPos chunk) {
        return "r." + Math.floorDiv(chunk.x, SIDE_LENGTH) + "." + Math.floorDiv(chunk.z, SIDE_LENGTH) + ".slvlr";
    }

    private static String key(ChunkPos chunk) {
        return Integer.toString(Math.floorMod(chunk.x, SIDE_LENGTH) + Math.floorMod(chunk.z, SIDE_LENGTH) * SIDE_LENGTH);
    }

    private CompoundTag chunks() {
        if (chunks == null) {
            try {
                chunks = Files.isRegularFile(file)
                        ? NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()).getCompound("chunks") : new CompoundTag();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return chunks;
    }

    /** The records filed under {@code chunk}, or null when there are none. */
    public ListTag read(ChunkPos chunk) {
        ListTag list = chunks().getList(key(chunk), Tag.TAG_COMPOUND);
        return list.isEmpty() ? null : list;
    }

    /** Replaces the records filed under {@code chunk} (an empty list removes them) and writes the file. */
    public void write(ChunkPos chunk, ListTag records) {
        if (records.isEmpty()) {
            chunks().remove(key(chunk));
        } else {
            chunks().put(key(chunk), records);
        }
        try {
            if (chunks.isEmpty()) {
                Files.deleteIfExists(file);
            } else {
                Files.createDirectories(file.getParent());
                CompoundTag root = new CompoundTag();
                root.put("chunks", chunks);
                NbtIo.writeCompressed(root, file);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
