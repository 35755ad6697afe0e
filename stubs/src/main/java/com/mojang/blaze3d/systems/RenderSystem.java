// Stand-in for the game's RenderSystem (not served by any registry): GL state calls are no-ops; the
// projection and model-view matrices are kept so callers can read them back.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.vertex.VertexSorting;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

public class RenderSystem {
    private static final Matrix4fStack MODEL_VIEW = new Matrix4fStack(16);
    private static final Matrix4f MODEL_VIEW_APPLIED = new Matrix4f();
    private static Matrix4f projection = new Matrix4f();
    private static Matrix4f savedProjection = new Matrix4f();
    private static float fogStart;

    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    public static void enableDepthTest() {
    }

    public static void disableDepthTest() {
    }

    public static void viewport(int x, int y, int width, int height) {
    }

    public static void clear(int mask, boolean checkError) {
    }

    public static void bindTexture(int id) {
    }

    /**
     * This always returns null, whereas the game returns the shader that was last set.
     */
    public static ShaderInstance getShader() {
        return null;
    }

    /**
     * The sorting argument is dropped here, while the game keeps it alongside the projection
     * matrix.
     */
    public static void setProjectionMatrix(Matrix4f matrix, VertexSorting sorting) {
        projection = new Matrix4f(matrix);
    }

    public static Matrix4f getProjectionMatrix() {
        return projection;
    }

    public static void backupProjectionMatrix() {
        savedProjection = projection;
    }

    public static void restoreProjectionMatrix() {
        projection = savedProjection;
    }

    public static Matrix4fStack getModelViewStack() {
        return MODEL_VIEW;
    }

    public static void applyModelViewMatrix() {
        MODEL_VIEW_APPLIED.set(MODEL_VIEW);
    }

    public static Matrix4f getModelViewMatrix() {
        return MODEL_VIEW_APPLIED;
    }

    public static float getShaderFogStart() {
        return fogStart;
    }

    public static void setShaderFogStart(float start) {
        fogStart = start;
    }
}
