// Stand-in for Minecraft's game window (a size and a GUI scale; no real window is opened).
package com.mojang.blaze3d.platform;

public class Window {
    private final long handle;
    private int width = 854;
    private int height = 480;
    private int guiScale = 2;

    public Window(long handle) { this.handle = handle; }

    public long handle() { return handle; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getGuiScale() { return guiScale; }
    public void setGuiScale(int scale) { this.guiScale = Math.max(1, scale); }
    /**
     * Rounds down here; the game's window rounds the scaled size up.
     */
    public int getGuiScaledWidth() { return width / guiScale; }
    public int getGuiScaledHeight() { return height / guiScale; }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
