package com.alsalor.sablecleanup.unloaded;

import com.mojang.serialization.Codec;
import com.alsalor.sablecleanup.Perf;
import com.alsalor.sablecleanup.SableCleanupTools;
import com.alsalor.sablecleanup.lifetime.SubLevelLocationData;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.sublevel.storage.HoldingSubLevel;
import dev.ryanhcode.sable.sublevel.storage.holding.SavedSubLevelPointer;
import dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunk;
import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelData;
import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.PalettedContainer;

/**
 * Finds one unloaded sub-level in Sable's storage and turns its stored plot into
 * a block template.
 */
public final class StoredSubLevelReader {

    /** Decodes the paletted block states of a stored section. */
    private static final Codec<PalettedContainer<BlockState>> BLOCK_STATES =
        PalettedContainer.codecRW(
            Block.BLOCK_STATE_REGISTRY,
            BlockState.CODEC,
            PalettedContainer.Strategy.SECTION_STATES,
            Blocks.AIR.defaultBlockState());

    private StoredSubLevelReader() { }

    /**
     * The stored record of one sub-level: from Sable's holding map if it is held
     * there, otherwise searched for in the holding chunks on disk.
     *
     * @return the record, or {@code null} if it can't be found
     */
    public static SubLevelData find(ServerSubLevelContainer container, UUID id, SubLevelLocationData locations) {
        // LinkageError: this lookup may be missing from the Sable build in use
        try {
            HoldingSubLevel held = container.getHoldingChunkMap().getHoldingSubLevel(id);
            if (held != null) {
                return held.data();
            }
        } catch (LinkageError ignored) { }

        // Also reached when the holding lookup throws LinkageError, so the disk search works on
        // either Sable build.
        Found found = locate(container, id, locations);
        return found != null ? found.data() : null;
    }

    /** What the search found: the sub-level and the holding chunk that filed it. */
    public record Found(ChunkPos chunk, SubLevelData data) { }

    /**
     * Searches the holding chunks for the record with this id: first the chunk it
     * was last found in, then square rings of growing size around the chunks of
     * its family (see {@link #searchRadius}).
     *
     * @return the record and its holding chunk, or {@code null} if no ring has it
     */
    public static Found locate(ServerSubLevelContainer container, UUID id, SubLevelLocationData locations) {
        SubLevelStorage storage = container.getHoldingChunkMap().getStorage();
        SubLevelLocationData.Location location = locations.get(id).orElse(null);
        final int radius = searchRadius(location);
        // records read during this search, for the log line
        dataReads = 0;

        long t0 = Perf.start();

        // The remembered chunk is checked before any ring; if the record has moved, the ring
        // search below still runs.
        ChunkPos filedUnder = locations.filedUnder(id);
        if (filedUnder != null) {
            SubLevelData data = findIn(storage, filedUnder, id);
            if (data != null) {
                Perf.log("storage search: found where it was last time", t0, null);
                return new Found(filedUnder, data);
            }
        }

        Set<ChunkPos> seen = new HashSet<>();
        for (int ring = 0; ring <= radius; ring++) {
            for (ChunkPos center : locations.familyChunks(id)) {
                for (int dx = -ring; dx <= ring; dx++) {
                    for (int dz = -ring; dz <= ring; dz++) {
                        // Only the border of the square is visited, so a ring never rechecks
                        // chunks that smaller rings already covered.
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;
                        ChunkPos chunk = new ChunkPos(center.x + dx, center.z + dz);
                        // Family chunks close together share ring cells; the set keeps any holding
                        // chunk from being loaded and scanned twice.
                        if (!seen.add(chunk)) continue;
                        SubLevelData data = findIn(storage, chunk, id);
                        if (data != null) {
                            // remembered so the next search looks here first
                            locations.recordFiledUnder(id, chunk);
                            Perf.log("storage search: found", t0, "ring " + ring + "/" + radius + ", " + seen.size() + " holding chunks checked, " + dataReads + " sub-level records read");
                            return new Found(chunk, data);
                        }
                    }
                }
            }
        }
        Perf.log("storage search: NOT FOUND", t0, radius + " rings, " + seen.size() + " holding chunks checked, " + dataReads + " sub-level records read");
        return null;
    }

    static int searchRadius(SubLevelLocationData.Location location) {
        // With no recorded location, only the chunk itself and the ring next to it are searched.
        if (location == null) {
            return 1;
        }
        double halfDiagonal = Math.sqrt(
            (double) location.sizeX() * location.sizeX()
            + (double) location.sizeY() * location.sizeY()
            + (double) location.sizeZ() * location.sizeZ()) / 2.0;
        // Worked number: a 40x20x30 box has a diagonal of sqrt(1600+400+900) ≈ 53.9, half is 26.9,
        // ceil(26.9/16) = 2, plus one ring gives 3.
        int fromSize = (int) Math.ceil(halfDiagonal / 16) + 1; // half diagonal in chunks, plus one ring
        // The cap keeps the search at most 17x17 holding chunks around each family chunk, however
        // large the recorded size.
        return Math.min(8, fromSize);
    }

    /**
     * A static counter shared by every search, reset at the start of each one; searches running at
     * once would mix their counts.
     */
    private static int dataReads;

    /** The record with this id from one holding chunk, or {@code null}. */
    static SubLevelData findIn(SubLevelStorage storage, ChunkPos chunk, UUID id) {
        SubLevelHoldingChunk holding = storage.attemptLoadHoldingChunk(chunk);
        if (holding == null) return null;
        for (SavedSubLevelPointer pointer : holding.getSubLevelPointers()) {
            SubLevelData data = storage.attemptLoadSubLevel(chunk, pointer);
            // Counted even when the load returns null, so the log shows how many records were
            // attempted.
            dataReads++;
            if (data != null && id.equals(data.uuid())) return data;
        }
        return null;
    }

    /** Every sub-level record a holding chunk contains, by id. */
    static Map<UUID, SubLevelData> readAll(SubLevelStorage storage, ChunkPos chunk) {
        Map<UUID, SubLevelData> found = new HashMap<>();
        SubLevelHoldingChunk holding = storage.attemptLoadHoldingChunk(chunk);
        if (holding == null) return found;
        for (SavedSubLevelPointer pointer : holding.getSubLevelPointers()) {
            SubLevelData data = storage.attemptLoadSubLevel(chunk, pointer);
            if (data != null) found.put(data.uuid(), data);
        }
        return found;
    }

    /**
     * Template of the blocks in the stored plot, or {@code null} if they can't be
     * decoded.
     */
    public static CompoundTag toTemplate(SubLevelData data) {
        try {
            long t0 = Perf.start();
            CompoundTag template = buildTemplate(data.fullTag().getCompound("plot"));
            Perf.log("stored view: decode blocks", t0,
                template.getList("blocks", Tag.TAG_COMPOUND).size() + " blocks, "
                + template.getList("palette", Tag.TAG_COMPOUND).size() + " block types");
            return template;
        } catch (RuntimeException exception) {
            SableCleanupTools.LOGGER.warn("Couldn't read stored blocks of sub-level {}", data.uuid(), exception);
            return null;
        }
    }

    /** Builds a structure template from a stored {@code plot} tag. */
    static CompoundTag buildTemplate(CompoundTag plot) {
        record StoredBlock(int x, int y, int z, BlockState state, CompoundTag nbt) { }

        List<StoredBlock> found = new ArrayList<>();
        CompoundTag chunks = plot.getCompound("chunks");
        for (String key : chunks.getAllKeys()) {
            // Chunk keys are packed ChunkPos longs stored as decimal strings; a key that isn't a
            // number throws, and toTemplate turns that into null.
            ChunkPos local = new ChunkPos(Long.parseLong(key));
            CompoundTag chunk = chunks.getCompound(key);

            // block entities live on their own list, not in the sections
            Map<Long, CompoundTag> blockEntities = new HashMap<>();
            for (Tag entry : chunk.getList("block_entities", Tag.TAG_COMPOUND)) {
                CompoundTag tag = (CompoundTag) entry;
                // Block-entity x and z are masked to 0..15 so they match the in-chunk keys built
                // below; y is kept whole because it is compared against sectionY * 16 + by.
                blockEntities.put(BlockPos.asLong(tag.getInt("x") & 15, tag.getInt("y"), tag.getInt("z") & 15), tag);
            }

            CompoundTag sections = chunk.getCompound("sections");
            for (String sectionKey : sections.getAllKeys()) {
                CompoundTag section = sections.getCompound(sectionKey);
                if (!section.contains("block_states")) {
                    continue;
                }
                int sectionY = Integer.parseInt(sectionKey);
                PalettedContainer<BlockState> states = BLOCK_STATES.parse(
                    net.minecraft.nbt.NbtOps.INSTANCE, section.get("block_states"))
                    .resultOrPartial(message -> {
                        // the error message is ignored; a partial result is still used
                    })
                    .orElseThrow(() -> new IllegalStateException("unreadable section " + sectionKey));

                for (int by = 0; by < 16; by++) {
                    for (int bz = 0; bz < 16; bz++) {
                        for (int bx = 0; bx < 16; bx++) {
                            BlockState state = states.get(bx, by, bz);
                            if (state.isAir()) {
                                continue;
                            }
                            // Worked number: section -1, by 3 gives y = -13, so negative sections
                            // keep their place below zero.
                            int worldY = sectionY * 16 + by;
                            CompoundTag blockEntity = blockEntities.get(BlockPos.asLong(bx, worldY, bz));
                            found.add(new StoredBlock(local.x * 16 + bx, worldY, local.z * 16 + bz, state, blockEntity));
                        }
                    }
                }
            }
        }

        // With no blocks these stay at their extremes; the size below checks found.isEmpty() for
        // that case, and the blocks loop never reads them.
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (StoredBlock block : found) {
            minX = Math.min(minX, block.x);
            minY = Math.min(minY, block.y);
            minZ = Math.min(minZ, block.z);
            maxX = Math.max(maxX, block.x);
            maxY = Math.max(maxY, block.y);
            maxZ = Math.max(maxZ, block.z);
        }

        Map<BlockState, Integer> paletteIndex = new HashMap<>();
        ListTag palette = new ListTag();
        ListTag blocks = new ListTag();
        for (StoredBlock block : found) {
            // Palette order follows first use, so each index is the position the state was
            // appended at.
            int index = paletteIndex.computeIfAbsent(block.state, state -> {
                palette.add(NbtUtils.writeBlockState(state));
                return palette.size() - 1;
            });
            CompoundTag entry = new CompoundTag();
            // Positions are shifted so the smallest corner of the non-air blocks becomes 0,0,0.
            entry.put("pos", intList(block.x - minX, block.y - minY, block.z - minZ));
            entry.putInt("state", index);
            if (block.nbt != null) {
                entry.put("nbt", block.nbt);
            }
            blocks.add(entry);
        }

        CompoundTag template = new CompoundTag();
        template.put("size", found.isEmpty()
            ? intList(0, 0, 0)
            : intList(maxX - minX + 1, maxY - minY + 1, maxZ - minZ + 1));
        template.put("palette", palette);
        template.put("blocks", blocks);
        // Only blocks are carried over; the entity list is always empty.
        template.put("entities", new ListTag());
        return NbtUtils.addCurrentDataVersion(template);
    }

    private static ListTag intList(int... values) {
        ListTag list = new ListTag();
        for (int value : values) {
            list.add(IntTag.valueOf(value));
        }
        return list;
    }
}
