// Stand-in for the physics add-on's client copy of a sub-level (not served by any registry).
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.UUID;

import net.minecraft.world.level.Level;

public class ClientSubLevel extends SubLevel {
    public ClientSubLevel(Level level, UUID id, LevelPlot plot, Pose3d pose) {
        super(level, id, plot, pose);
    }

    /** Without interpolation the rendered pose is the logical one. */
    public Pose3dc renderPose() {
        return logicalPose();
    }
}
