// Stand-in for the game's VertexSorting (not served by any registry): orders primitives by their
// centroids, farthest first.
package com.mojang.blaze3d.vertex;

import java.util.Comparator;
import java.util.stream.IntStream;

import org.joml.Vector3f;

public interface VertexSorting {
    VertexSorting ORTHOGRAPHIC_Z = byDistance(v -> -v.z);

    int[] sort(Vector3f[] centroids);

    static VertexSorting byDistance(Vector3f eye) {
        return byDistance(v -> eye.distanceSquared(v));
    }

    static VertexSorting byDistance(DistanceFunction distance) {
        return centroids -> IntStream.range(0, centroids.length).boxed()
                .sorted(Comparator.comparingDouble((Integer i) -> distance.apply(centroids[i])).reversed())
                .mapToInt(Integer::intValue).toArray();
    }

    interface DistanceFunction {
        float apply(Vector3f v);
    }
}
