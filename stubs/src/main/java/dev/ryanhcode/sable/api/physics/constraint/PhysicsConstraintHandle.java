// Stand-in for the physics add-on's constraint handle (not served by any registry).
package dev.ryanhcode.sable.api.physics.constraint;

public interface PhysicsConstraintHandle {
    boolean isValid();

    void remove();
}
