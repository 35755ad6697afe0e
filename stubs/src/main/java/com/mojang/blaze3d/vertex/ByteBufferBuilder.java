// Stand-in for the game's ByteBufferBuilder (not served by any registry): the buffer a mesh is built into; rendering is a no-op here.
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder implements AutoCloseable {
    public ByteBufferBuilder(int capacity) {
    }

    @Override
    public void close() {
    }

    public static class Result implements AutoCloseable {
        @Override
        public void close() {
        }
    }
}
