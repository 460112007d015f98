// Stand-in for Minecraft's OpenGL framebuffer cache.
package com.mojang.renderpearl.backend.opengl;

import java.util.HashMap;
import java.util.Map;

public class FrameBufferCache {
    private final Map<Object, Integer> framebuffers = new HashMap<>();

    public int get(Object key) { return framebuffers.getOrDefault(key, 0); }

    public void clear() { framebuffers.clear(); }
}
