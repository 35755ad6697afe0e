// Stand-in for the physics add-on's rigid-body handle (not served by any registry): reads a sub-level's velocities.
package dev.ryanhcode.sable.api.physics.handle;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import org.joml.Vector3d;

public interface RigidBodyHandle {
    Vector3d getLinearVelocity(Vector3d dest);

    Vector3d getAngularVelocity(Vector3d dest);

    static RigidBodyHandle of(ServerSubLevel subLevel) {
        return new RigidBodyHandle() {
            @Override
            public Vector3d getLinearVelocity(Vector3d dest) {
                return dest.set(subLevel.linearVelocity());
            }

            @Override
            public Vector3d getAngularVelocity(Vector3d dest) {
                return dest.set(subLevel.angularVelocity());
            }
        };
    }
}
