// Stand-in for the game's ByteBufferBuilder (not served by any registry): a growable heap buffer.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

public class ByteBufferBuilder implements AutoCloseable {
    public ByteBufferBuilder(int capacity) {
    }

    @Override
    public void close() {
    }

    public static class Result implements AutoCloseable {
        private final ByteBuffer buffer;

        public Result(ByteBuffer buffer) {
            this.buffer = buffer;
        }

        public ByteBuffer byteBuffer() {
            return buffer;
        }

        @Override
        public void close() {
        }
    }
}
