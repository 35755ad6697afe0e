// Stand-in for the physics add-on's read-only integer box (not served by any registry): inclusive block bounds.
package dev.ryanhcode.sable.companion.math;

public interface BoundingBox3ic {
    int minX();

    int minY();

    int minZ();

    int maxX();

    int maxY();

    int maxZ();
}
