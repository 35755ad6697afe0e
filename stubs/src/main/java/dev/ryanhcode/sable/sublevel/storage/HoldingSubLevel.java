// Stand-in for the physics add-on's held sub-level (not served by any registry).
package dev.ryanhcode.sable.sublevel.storage;

import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelData;

import net.minecraft.world.level.ChunkPos;

/** An unloaded sub-level kept in memory until its holding chunk is saved. */
public record HoldingSubLevel(ChunkPos chunk, SubLevelData data) {
}
