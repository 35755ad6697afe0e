// Stand-in for the physics add-on's constraint configurations (not served by any registry).
package dev.ryanhcode.sable.api.physics.constraint;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * With no simulation, a constraint places its body so the plot anchor sits on the world anchor (in the first
 * body's plot, if there is one) with the given orientation.
 */
public abstract class PhysicsConstraintConfiguration {
    private final Vector3d worldAnchor;
    private final Vector3d plotAnchor;
    private final Quaterniond orientation;

    protected PhysicsConstraintConfiguration(Vector3dc worldAnchor, Vector3dc plotAnchor, Quaterniondc orientation) {
        this.worldAnchor = new Vector3d(worldAnchor);
        this.plotAnchor = new Vector3d(plotAnchor);
        this.orientation = new Quaterniond(orientation);
    }

    /** Moves {@code body} into place; {@code first} null means the anchor is in world space. */
    public void apply(ServerSubLevel first, ServerSubLevel body) {
        Vector3d anchor = new Vector3d(worldAnchor);
        Quaterniond rotation = new Quaterniond(orientation);
        if (first != null) {
            first.logicalPose().transformPosition(anchor);
            rotation.premul(first.logicalPose().orientation());
        }
        Pose3d pose = body.logicalPose();
        pose.orientation().set(rotation);
        Vector3d offset = rotation.transform(new Vector3d(plotAnchor).sub(pose.rotationPoint()).mul(pose.scale()));
        pose.position().set(anchor.sub(offset));
    }
}
