// Stand-in for Minecraft's GPU buffer (kept in memory).
package com.mojang.renderpearl.api.buffers;

import java.nio.ByteBuffer;
import java.util.function.Supplier;

public class GpuBuffer implements AutoCloseable {
    private final Supplier<String> label;
    private final int usage;
    private final ByteBuffer data;
    private boolean closed;

    public GpuBuffer(Supplier<String> label, int usage, long size) {
        this.label = label;
        this.usage = usage;
        this.data = ByteBuffer.allocate((int) size);
    }

    public String getLabel() { return label == null ? "" : label.get(); }
    public int usage() { return usage; }
    public long size() { return data.capacity(); }
    public ByteBuffer data() { return data; }
    public GpuBufferSlice slice() { return new GpuBufferSlice(this, 0, size()); }
    public GpuBufferSlice slice(long offset, long length) { return new GpuBufferSlice(this, offset, length); }
    public boolean isClosed() { return closed; }
    /**
     * Closing only sets a flag here; the real buffer releases its GPU memory.
     */
    @Override public void close() { closed = true; }
}
