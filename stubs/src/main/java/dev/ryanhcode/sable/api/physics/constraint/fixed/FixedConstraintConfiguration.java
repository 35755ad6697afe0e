// Stand-in for the physics add-on's fixed constraint (not served by any registry): holds the body at the pose given.
package dev.ryanhcode.sable.api.physics.constraint.fixed;

import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintConfiguration;

import org.joml.Quaterniondc;
import org.joml.Vector3dc;

public class FixedConstraintConfiguration extends PhysicsConstraintConfiguration {
    public FixedConstraintConfiguration(Vector3dc worldAnchor, Vector3dc plotAnchor, Quaterniondc orientation) {
        super(worldAnchor, plotAnchor, orientation);
    }
}
