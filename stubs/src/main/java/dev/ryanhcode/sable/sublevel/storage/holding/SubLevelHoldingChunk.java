// Stand-in for the physics add-on's holding chunk (not served by any registry).
package dev.ryanhcode.sable.sublevel.storage.holding;

import java.util.List;

import net.minecraft.world.level.ChunkPos;

/** A world chunk and the stored sub-levels filed under it. */
public class SubLevelHoldingChunk {
    private final ChunkPos pos;
    private final List<SavedSubLevelPointer> pointers;

    public SubLevelHoldingChunk(ChunkPos pos, List<SavedSubLevelPointer> pointers) {
        this.pos = pos;
        this.pointers = pointers;
    }

    public ChunkPos getPos() {
        return pos;
    }

    public List<SavedSubLevelPointer> getSubLevelPointers() {
        return pointers;
    }
}
