// Stand-in for Minecraft's GPU buffer slice.
package com.mojang.renderpearl.api.buffers;

import java.nio.ByteBuffer;

public record GpuBufferSlice(GpuBuffer buffer, long offset, long length) {
    public MappedView map(boolean read, boolean write) {
        return new MappedView(buffer.data().slice((int) offset, (int) length));
    }

    public static final class MappedView implements AutoCloseable {
        private final ByteBuffer data;

        public MappedView(ByteBuffer data) { this.data = data; }

        public ByteBuffer data() { return data; }

        @Override public void close() { }
    }
}
