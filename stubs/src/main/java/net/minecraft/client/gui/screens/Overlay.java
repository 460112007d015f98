// Stand-in for Minecraft's full-window overlay (loading overlays); nothing draws.
package net.minecraft.client.gui.screens;

public abstract class Overlay {
    public boolean isPauseScreen() { return true; }
}
