// Stand-in for Minecraft's in-memory image (pixels in an int array, ABGR as the game stores them).
package com.mojang.blaze3d.platform;

public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }

    public int getPixel(int x, int y) { return pixels[x + y * width]; }
    public void setPixel(int x, int y, int color) { pixels[x + y * width] = color; }

    public int[] getPixels() { return pixels.clone(); }

    public void fillRect(int x, int y, int w, int h, int color) {
        for (int j = y; j < y + h; j++)
            for (int i = x; i < x + w; i++)
                setPixel(i, j, color);
    }

    /**
     * Frees nothing, unlike Minecraft's NativeImage, whose close releases its native pixel memory.
     */
    @Override
    public void close() { }
}
