// Stand-in for the physics add-on's plot chunk holder (not served by any registry).
package dev.ryanhcode.sable.sublevel.plot;

import net.minecraft.world.level.ChunkPos;

/** Marks one level chunk as part of a plot. */
public record PlotChunkHolder(ChunkPos pos) {
}
