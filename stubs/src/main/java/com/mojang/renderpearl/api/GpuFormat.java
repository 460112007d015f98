// Stand-in for Minecraft's GPU texture format enum.
package com.mojang.renderpearl.api;

public enum GpuFormat {
    RGBA8_UNORM(false), RGBA16_FLOAT(false), R32_FLOAT(false),
    D16_UNORM(true), D24_UNORM_S8_UINT(true), D32_FLOAT(true), D32_FLOAT_S8_UINT(true);

    private final boolean depth;

    GpuFormat(boolean depth) { this.depth = depth; }

    public boolean hasDepthAspect() { return depth; }

    public boolean hasColorAspect() { return !depth; }
}
