// Stand-in for the game's VertexFormat (not served by any registry): a vertex size and draw modes.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    private final int vertexSize;

    public VertexFormat(int vertexSize) {
        this.vertexSize = vertexSize;
    }

    public int getVertexSize() {
        return vertexSize;
    }

    public enum Mode {
        LINES, QUADS
    }
}
