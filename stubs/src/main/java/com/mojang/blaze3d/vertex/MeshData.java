// Stand-in for the game's MeshData (not served by any registry): the built vertex positions of one
// buffer (the byte buffer is blank, of the right size).
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.util.List;

import org.joml.Vector3f;

public class MeshData implements AutoCloseable {
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private final List<Vector3f> positions;

    MeshData(VertexFormat.Mode mode, VertexFormat format, List<Vector3f> positions) {
        this.mode = mode;
        this.format = format;
        this.positions = positions;
    }

    public int vertexCount() {
        return positions.size();
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    public ByteBuffer vertexBuffer() {
        return ByteBuffer.allocate(positions.size() * format.getVertexSize());
    }

    /** Rendering is a no-op here: there is no index buffer for a sort to order. */
    public SortState sortQuads(ByteBufferBuilder buffer, VertexSorting sorting) {
        return new SortState();
    }

    @Override
    public void close() {
    }

    public record SortState() {
        public ByteBufferBuilder.Result buildSortedIndexBuffer(ByteBufferBuilder buffer, VertexSorting sorting) {
            return new ByteBufferBuilder.Result();
        }
    }
}
