// Stand-in for the physics add-on's double box (not served by any registry).
package dev.ryanhcode.sable.companion.math;

import org.joml.Vector3d;

public class BoundingBox3d implements BoundingBox3dc {
    private double minX, minY, minZ, maxX, maxY, maxZ;

    public BoundingBox3d(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
    }

    /** The world-space box around the blocks of {@code plotBox} (inclusive block bounds) placed by {@code pose}. */
    public static BoundingBox3d around(BoundingBox3ic plotBox, Pose3dc pose) {
        BoundingBox3d box = new BoundingBox3d(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE,
                -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);
        for (int corner = 0; corner < 8; corner++) {
            Vector3d p = pose.transformPosition(new Vector3d(
                    (corner & 1) == 0 ? plotBox.minX() : plotBox.maxX() + 1,
                    (corner & 2) == 0 ? plotBox.minY() : plotBox.maxY() + 1,
                    (corner & 4) == 0 ? plotBox.minZ() : plotBox.maxZ() + 1));
            box.minX = Math.min(box.minX, p.x);
            box.minY = Math.min(box.minY, p.y);
            box.minZ = Math.min(box.minZ, p.z);
            box.maxX = Math.max(box.maxX, p.x);
            box.maxY = Math.max(box.maxY, p.y);
            box.maxZ = Math.max(box.maxZ, p.z);
        }
        return box;
    }

    @Override
    public double minX() {
        return minX;
    }

    @Override
    public double minY() {
        return minY;
    }

    @Override
    public double minZ() {
        return minZ;
    }

    @Override
    public double maxX() {
        return maxX;
    }

    @Override
    public double maxY() {
        return maxY;
    }

    @Override
    public double maxZ() {
        return maxZ;
    }
}
