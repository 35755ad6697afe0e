// Stand-in for the physics add-on's physics pipeline (not served by any registry).
package dev.ryanhcode.sable.api.physics;

import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.joml.Quaterniondc;
import org.joml.Vector3dc;

/**
 * No simulation; teleports set the pose, velocities are only ever reset, and constraints place their bodies when
 * added and on every tick().
 */
public class PhysicsPipeline {
    private final List<Constraint> constraints = new CopyOnWriteArrayList<>();

    public void teleport(ServerSubLevel subLevel, Vector3dc position, Quaterniondc orientation) {
        subLevel.logicalPose().position().set(position);
        subLevel.logicalPose().orientation().set(orientation);
    }

    public void resetVelocity(ServerSubLevel subLevel) {
        subLevel.linearVelocity().zero();
        subLevel.angularVelocity().zero();
    }

    /** Ties {@code second} to {@code first} (null: to the world). */
    public PhysicsConstraintHandle addConstraint(ServerSubLevel first, ServerSubLevel second,
                                                 PhysicsConstraintConfiguration configuration) {
        Constraint constraint = new Constraint(first, second, configuration);
        constraints.add(constraint);
        constraint.apply();
        return constraint;
    }

    /** One step: every constraint places its body again. */
    public void tick() {
        constraints.forEach(Constraint::apply);
    }

    /** Drops the constraints a (removed) sub-level takes part in. */
    public void removeConstraints(ServerSubLevel subLevel) {
        constraints.stream().filter(c -> c.first == subLevel || c.second == subLevel).forEach(Constraint::remove);
    }

    private final class Constraint implements PhysicsConstraintHandle {
        private final ServerSubLevel first;
        private final ServerSubLevel second;
        private final PhysicsConstraintConfiguration configuration;

        private Constraint(ServerSubLevel first, ServerSubLevel second, PhysicsConstraintConfiguration configuration) {
            this.first = first;
            this.second = second;
            this.configuration = configuration;
        }

        private void apply() {
            configuration.apply(first, second);
        }

        @Override
        public boolean isValid() {
            return constraints.contains(this);
        }

        @Override
        public void remove() {
            constraints.remove(this);
        }
    }
}
