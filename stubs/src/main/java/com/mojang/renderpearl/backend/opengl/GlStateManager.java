// Stand-in for Minecraft's OpenGL state tracker (records the bound texture only).
package com.mojang.renderpearl.backend.opengl;

public final class GlStateManager {
    private static int boundTexture;

    private GlStateManager() { }

    public static void _bindTexture(int id) { boundTexture = id; }

    public static int _getBoundTexture() { return boundTexture; }
}
