// Stand-in for the game's MeshData (not served by any registry): the built vertex positions of one
// buffer (the byte buffer is blank, of the right size), with a real back-to-front quad sort.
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

    public SortState sortQuads(ByteBufferBuilder buffer, VertexSorting sorting) {
        int per = mode.primitiveLength;
        Vector3f[] centroids = new Vector3f[positions.size() / per];
        for (int i = 0; i < centroids.length; i++) {
            Vector3f c = new Vector3f();
            for (int k = 0; k < per; k++) c.add(positions.get(i * per + k));
            centroids[i] = c.div(per);
        }
        return new SortState(centroids, mode);
    }

    @Override
    public void close() {
    }

    public record SortState(Vector3f[] centroids, VertexFormat.Mode mode) {
        public ByteBufferBuilder.Result buildSortedIndexBuffer(ByteBufferBuilder buffer, VertexSorting sorting) {
            int[] order = sorting.sort(centroids);
            ByteBuffer out = ByteBuffer.allocate(order.length * 4);
            for (int i : order) out.putInt(i);
            out.flip();
            return new ByteBufferBuilder.Result(out);
        }
    }
}
