// Stand-in for the physics add-on's plot (not served by any registry).
package dev.ryanhcode.sable.sublevel.plot;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * A square of chunks of the same level, far out from the world's blocks, that holds one sub-level's blocks. Bounds
 * are found by scanning the plot's chunks.
 */
public class LevelPlot {
    /** Chunk coordinate where the plot grid starts (block 16,000,000). */
    public static final int ORIGIN_CHUNK = 1_000_000;
    /** Side of one plot, in chunks. */
    public static final int SIDE_CHUNKS = 64;
    /** Plots per row of the grid. */
    public static final int GRID_WIDTH = 256;

    private final Level level;
    private final int index;
    private final int chunkX;
    private final int chunkZ;
    private final Map<Long, PlotChunkHolder> chunks = new LinkedHashMap<>();
    private BoundingBox3ic box;
    private long boxTime;

    public LevelPlot(Level level, int index) {
        this.level = level;
        this.index = index;
        this.chunkX = ORIGIN_CHUNK + (index % GRID_WIDTH) * SIDE_CHUNKS;
        this.chunkZ = ORIGIN_CHUNK + (index / GRID_WIDTH) * SIDE_CHUNKS;
    }

    public int getIndex() {
        return index;
    }

    public ChunkPos getChunkMin() {
        return new ChunkPos(chunkX, chunkZ);
    }

    public ChunkPos getChunkMax() {
        return new ChunkPos(chunkX + SIDE_CHUNKS - 1, chunkZ + SIDE_CHUNKS - 1);
    }

    public BlockPos getCenterBlock() {
        return new BlockPos(chunkX * 16 + SIDE_CHUNKS * 8, (level.getMinBuildHeight() + level.getMaxBuildHeight()) / 2,
                chunkZ * 16 + SIDE_CHUNKS * 8);
    }

    public boolean contains(ChunkPos global) {
        return global.x >= chunkX && global.x < chunkX + SIDE_CHUNKS && global.z >= chunkZ && global.z < chunkZ + SIDE_CHUNKS;
    }

    public ChunkPos toLocal(ChunkPos global) {
        return new ChunkPos(global.x - chunkX, global.z - chunkZ);
    }

    public ChunkPos toGlobal(ChunkPos local) {
        return new ChunkPos(local.x + chunkX, local.z + chunkZ);
    }

    /** The holder of a chunk given in plot-local coordinates, or null if the plot doesn't use it. */
    public PlotChunkHolder getChunkHolder(ChunkPos local) {
        return chunks.get(local.toLong());
    }

    /** Takes a chunk (level coordinates) into the plot. */
    public PlotChunkHolder newEmptyChunk(ChunkPos global) {
        markChanged();
        return chunks.computeIfAbsent(toLocal(global).toLong(), k -> new PlotChunkHolder(global));
    }

    public Collection<PlotChunkHolder> getChunkHolders() {
        return chunks.values();
    }

    /** Inclusive bounds of the plot's non-air blocks; with no blocks, an empty box (max = min - 1) at the centre.
     *  The scan is kept for the rest of the game tick unless {@link #markChanged} is called. */
    public BoundingBox3ic getBoundingBox() {
        if (box == null || boxTime != level.getGameTime()) {
            box = scanBoundingBox();
            boxTime = level.getGameTime();
        }
        return box;
    }

    /** Blocks in the plot changed: the next bounds query scans again. */
    public void markChanged() {
        box = null;
    }

    private BoundingBox3ic scanBoundingBox() {
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        int bottom = level.getMinBuildHeight();
        int top = level.getMaxBuildHeight();
        for (PlotChunkHolder holder : chunks.values()) {
            int x0 = holder.pos().x * 16;
            int z0 = holder.pos().z * 16;
            for (int x = x0; x < x0 + 16; x++) {
                for (int z = z0; z < z0 + 16; z++) {
                    for (int y = bottom; y < top; y++) {
                        if (!level.getBlockState(new BlockPos(x, y, z)).isAir()) {
                            minX = Math.min(minX, x);
                            minY = Math.min(minY, y);
                            minZ = Math.min(minZ, z);
                            maxX = Math.max(maxX, x);
                            maxY = Math.max(maxY, y);
                            maxZ = Math.max(maxZ, z);
                        }
                    }
                }
            }
        }
        if (minX == Integer.MAX_VALUE) {
            BlockPos c = getCenterBlock();
            return new BoundingBox3i(c.getX(), c.getY(), c.getZ(), c.getX() - 1, c.getY() - 1, c.getZ() - 1);
        }
        return new BoundingBox3i(minX, minY, minZ, maxX, maxY, maxZ);
    }

    public boolean isEmpty() {
        BoundingBox3ic b = getBoundingBox();
        return b.maxX() < b.minX();
    }

    /** The block entities in the plot that act on sub-levels. */
    public List<BlockEntitySubLevelActor> getBlockEntityActors() {
        List<BlockEntitySubLevelActor> actors = new ArrayList<>();
        BoundingBox3ic b = getBoundingBox();
        for (int x = b.minX(); x <= b.maxX(); x++) {
            for (int y = b.minY(); y <= b.maxY(); y++) {
                for (int z = b.minZ(); z <= b.maxZ(); z++) {
                    if (level.getBlockEntity(new BlockPos(x, y, z)) instanceof BlockEntitySubLevelActor actor) {
                        actors.add(actor);
                    }
                }
            }
        }
        return actors;
    }
}
