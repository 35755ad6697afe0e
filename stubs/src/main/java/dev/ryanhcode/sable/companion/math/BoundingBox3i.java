// Stand-in for the physics add-on's integer box (not served by any registry): inclusive block bounds.
package dev.ryanhcode.sable.companion.math;

public record BoundingBox3i(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) implements BoundingBox3ic {
}
