// Stand-in for the physics add-on's mass tracker (not served by any registry).
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Mass and centre of mass counted from the plot's blocks, one unit of mass per block. The pose's rotation point
 * follows the centre of mass while the world placement of the blocks stays put.
 */
public class MassTracker {
    public static final double BLOCK_MASS = 1.0;

    private final SubLevel subLevel;
    private double mass;
    private Vector3d centerOfMass;

    MassTracker(SubLevel subLevel) {
        this.subLevel = subLevel;
    }

    public double getMass() {
        update();
        return mass;
    }

    /** Plot-space centre of mass, or null when the plot has no blocks. */
    public Vector3dc getCenterOfMass() {
        update();
        return centerOfMass;
    }

    /** Recounts the blocks and moves the rotation point onto the centre of mass. */
    public void update() {
        Level level = subLevel.getLevel();
        BoundingBox3ic b = subLevel.getPlot().getBoundingBox();
        int count = 0;
        Vector3d sum = new Vector3d();
        for (int x = b.minX(); x <= b.maxX(); x++) {
            for (int y = b.minY(); y <= b.maxY(); y++) {
                for (int z = b.minZ(); z <= b.maxZ(); z++) {
                    if (!level.getBlockState(new BlockPos(x, y, z)).isAir()) {
                        count++;
                        sum.add(x + 0.5, y + 0.5, z + 0.5);
                    }
                }
            }
        }
        mass = count * BLOCK_MASS;
        centerOfMass = count == 0 ? null : sum.div(count);
        if (centerOfMass != null) {
            Pose3d pose = subLevel.logicalPose();
            // world = position + R * S * (p - rp): moving rp by d keeps the world placement when position moves by R*S*d.
            Vector3d shift = new Vector3d(centerOfMass).sub(pose.rotationPoint()).mul(pose.scale());
            pose.position().add(pose.orientation().transform(shift));
            pose.rotationPoint().set(centerOfMass);
        }
    }
}
