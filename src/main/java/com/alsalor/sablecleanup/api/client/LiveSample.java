package com.alsalor.sablecleanup.api.client;

import java.util.Map;
import java.util.UUID;

import org.joml.Matrix4d;
import org.joml.Matrix4fc;
import org.joml.Quaterniondc;
import org.joml.Vector3dc;
import org.joml.Vector3fc;

/**
 * One frame of a moving sub-level's pose: its world position and orientation, the pivot it turns
 * about, and each part's transform.
 *
 * <p>{@link #rootToWorld} maps root-local coordinates into world space, rotating about the pivot.
 */
public record LiveSample(
        UUID subLevelId,
        long gameTime,
        Vector3dc position,
        Quaterniondc orientation,
        Vector3fc pivot,
        Map<String, Matrix4fc> parts) {
    public Matrix4d rootToWorld() {
        // Applied right to left: shift by minus the pivot, rotate, then move to position, so the
        // pivot lands on position; a pivot of (1,0,0) maps root point (1,0,0) exactly to position.
        return new Matrix4d().translation(position).rotate(orientation).translate(-pivot.x(), -pivot.y(), -pivot.z());
    }
}
