// Stand-in for the physics add-on's free constraint (not served by any registry).
package dev.ryanhcode.sable.api.physics.constraint.free;

import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintConfiguration;

import org.joml.Quaterniondc;
import org.joml.Vector3dc;

/** Each tick places the body so its plot anchor sits on the world anchor with the given orientation. */
public class FreeConstraintConfiguration extends PhysicsConstraintConfiguration {
    public FreeConstraintConfiguration(Vector3dc worldAnchor, Vector3dc plotAnchor, Quaterniondc orientation) {
        super(worldAnchor, plotAnchor, orientation);
    }
}
