// Stand-in for Minecraft's OpenGL texture.
package com.mojang.renderpearl.backend.opengl;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;

public class GlTexture extends GpuTexture {
    protected final int id;
    protected final FrameBufferCache frameBufferCache;

    protected GlTexture(int usage, String label, GpuFormat format, int width, int height, int depthOrLayers,
            int mipLevels, int id, FrameBufferCache frameBufferCache) {
        super(usage, label, format, width, height, depthOrLayers, mipLevels);
        this.id = id;
        this.frameBufferCache = frameBufferCache;
    }

    public int glId() { return id; }
}
