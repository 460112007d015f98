// Stand-in for Minecraft's GPU texture (no GPU memory).
package com.mojang.renderpearl.api.textures;

import com.mojang.renderpearl.api.GpuFormat;

public class GpuTexture implements AutoCloseable {
    private final int usage;
    private final String label;
    private final GpuFormat format;
    private final int width;
    private final int height;
    private final int depthOrLayers;
    private final int mipLevels;
    private boolean closed;

    public GpuTexture(int usage, String label, GpuFormat format, int width, int height, int depthOrLayers, int mipLevels) {
        this.usage = usage;
        this.label = label;
        this.format = format;
        this.width = width;
        this.height = height;
        this.depthOrLayers = depthOrLayers;
        this.mipLevels = mipLevels;
    }

    public int getWidth(int mipLevel) { return Math.max(1, width >> mipLevel); }
    public int getHeight(int mipLevel) { return Math.max(1, height >> mipLevel); }
    public int getDepthOrLayers() { return depthOrLayers; }
    public int getMipLevels() { return mipLevels; }
    public GpuFormat getFormat() { return format; }
    public String getLabel() { return label; }
    public int usage() { return usage; }
    public boolean isClosed() { return closed; }
    @Override public void close() { closed = true; }
}
