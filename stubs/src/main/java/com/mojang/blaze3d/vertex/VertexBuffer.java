// Stand-in for the game's VertexBuffer (not served by any registry): a GPU buffer that only remembers
// what was uploaded; drawing is a no-op.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;

public class VertexBuffer implements AutoCloseable {
    private int vertexCount;

    /**
     * Allocates no GPU buffer here, unlike the game's.
     */
    public VertexBuffer(Usage usage) {
    }

    public void bind() {
    }

    public static void unbind() {
    }

    public void upload(MeshData mesh) {
        vertexCount = mesh.vertexCount();
        mesh.close();
    }

    public void uploadIndexBuffer(ByteBufferBuilder.Result indices) {
        if (indices != null) indices.close();
    }

    public int vertexCount() {
        return vertexCount;
    }

    public void drawWithShader(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
    }

    @Override
    public void close() {
        vertexCount = 0;
    }

    public enum Usage {
        STATIC, DYNAMIC
    }
}
