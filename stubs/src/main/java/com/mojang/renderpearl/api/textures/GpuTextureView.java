// Stand-in for Minecraft's GPU texture view.
package com.mojang.renderpearl.api.textures;

public class GpuTextureView implements AutoCloseable {
    private final GpuTexture texture;
    private final int baseMipLevel;
    private final int mipLevels;
    private boolean closed;

    public GpuTextureView(GpuTexture texture, int baseMipLevel, int mipLevels) {
        this.texture = texture;
        this.baseMipLevel = baseMipLevel;
        this.mipLevels = mipLevels;
    }

    public GpuTexture texture() { return texture; }
    public int baseMipLevel() { return baseMipLevel; }
    public int mipLevels() { return mipLevels; }
    public int getWidth(int mipLevel) { return texture.getWidth(baseMipLevel + mipLevel); }
    public int getHeight(int mipLevel) { return texture.getHeight(baseMipLevel + mipLevel); }
    public boolean isClosed() { return closed; }
    @Override public void close() { closed = true; }
}
