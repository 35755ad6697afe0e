// Stand-in for the physics add-on's server sub-level (not served by any registry).
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

import org.joml.Vector3d;

/** Adds mass and velocity. */
public class ServerSubLevel extends SubLevel {
    private final MassTracker massTracker = new MassTracker(this);
    private final Vector3d linearVelocity = new Vector3d();
    private final Vector3d angularVelocity = new Vector3d();

    public ServerSubLevel(ServerLevel level, UUID id, LevelPlot plot, Pose3d pose) {
        super(level, id, plot, pose);
    }

    @Override
    public ServerLevel getLevel() {
        return (ServerLevel) super.getLevel();
    }

    public MassTracker getMassTracker() {
        return massTracker;
    }

    /** The add-on interpolates from the last pose; nothing here interpolates, so there is none to update. */
    public void updateLastPose() {
    }

    public Vector3d linearVelocity() {
        return linearVelocity;
    }

    public Vector3d angularVelocity() {
        return angularVelocity;
    }
}
