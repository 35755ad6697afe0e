// Stand-in for the physics add-on's read-only pose (not served by any registry).
package dev.ryanhcode.sable.companion.math;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Maps plot space to world space as world = position + orientation * (scale * (plot - rotationPoint)). */
public interface Pose3dc {
    Vector3dc position();

    Quaterniondc orientation();

    Vector3dc rotationPoint();

    Vector3dc scale();

    /** Plot to world, in place. */
    default Vector3d transformPosition(Vector3d point) {
        return orientation().transform(point.sub(rotationPoint()).mul(scale())).add(position());
    }

    default Vec3 transformPosition(Vec3 point) {
        Vector3d p = transformPosition(new Vector3d(point.x, point.y, point.z));
        return new Vec3(p.x, p.y, p.z);
    }

    /** World to plot, written into {@code dest}. */
    default Vector3d transformPositionInverse(Vector3dc point, Vector3d dest) {
        orientation().transformInverse(point.sub(position(), dest));
        return dest.div(scale()).add(rotationPoint());
    }

    default Vec3 transformPositionInverse(Vec3 point) {
        Vector3d p = transformPositionInverse(new Vector3d(point.x, point.y, point.z), new Vector3d());
        return new Vec3(p.x, p.y, p.z);
    }

    /** A direction from plot to world (rotation only). */
    default Vec3 transformNormal(Vec3 normal) {
        Vector3d n = orientation().transform(new Vector3d(normal.x, normal.y, normal.z));
        return new Vec3(n.x, n.y, n.z);
    }

    /** Whether {@code other} is within {@code distance} of this pose in position and rotation point and within
     *  {@code angle} radians in orientation. */
    default boolean withinTolerance(Pose3dc other, double distance, double angle) {
        if (position().distance(other.position()) > distance
                || rotationPoint().distance(other.rotationPoint()) > distance) {
            return false;
        }
        Quaterniond a = new Quaterniond(orientation()).normalize();
        Quaterniond b = new Quaterniond(other.orientation()).normalize();
        double dot = Math.min(1.0, Math.abs(a.dot(b)));
        return 2.0 * Math.acos(dot) <= angle;
    }
}
