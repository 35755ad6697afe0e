// Stand-in for the physics add-on's sub-level (not served by any registry).
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.UUID;

import net.minecraft.world.level.Level;

/** An id, a name, a plot of blocks in the same level and a pose that places the plot in the world. No physics. */
public abstract class SubLevel {
    private final Level level;
    private final UUID id;
    private final LevelPlot plot;
    private final Pose3d pose;
    private String name;
    private boolean removed;

    protected SubLevel(Level level, UUID id, LevelPlot plot, Pose3d pose) {
        this.level = level;
        this.id = id;
        this.plot = plot;
        this.pose = pose;
    }

    public Level getLevel() {
        return level;
    }

    public UUID getUniqueId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public LevelPlot getPlot() {
        return plot;
    }

    public Pose3d logicalPose() {
        return pose;
    }

    /** World-space box around the plot's blocks at the current pose; null while the plot has no blocks. */
    public BoundingBox3dc boundingBox() {
        BoundingBox3ic box = plot.getBoundingBox();
        return box.maxX() < box.minX() ? null : BoundingBox3d.around(box, pose);
    }

    public boolean isRemoved() {
        return removed;
    }

    public void markRemoved() {
        removed = true;
    }
}
