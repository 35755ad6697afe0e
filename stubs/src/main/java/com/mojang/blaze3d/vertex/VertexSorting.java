// Stand-in for the game's VertexSorting (not served by any registry): how primitives would be ordered; rendering is
// a no-op here, so nothing is sorted.
package com.mojang.blaze3d.vertex;

import org.joml.Vector3f;

public interface VertexSorting {
    VertexSorting ORTHOGRAPHIC_Z = new VertexSorting() { };

    /**
     * Ignores eye, unlike the game's distance sort.
     */
    static VertexSorting byDistance(Vector3f eye) {
        return new VertexSorting() { };
    }
}
