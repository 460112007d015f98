// Stand-in for Minecraft's HUD (hidden flag and the health it shows, kept in fields; drawing does nothing).
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;

public class Hud {
    private final Minecraft minecraft;
    private int displayHealth;
    private boolean hidden;

    public Hud(Minecraft minecraft) { this.minecraft = minecraft; }

    public boolean isHidden() { return hidden; }
    public void setHidden(boolean hidden) { this.hidden = hidden; }

    public void tick() {
        if (minecraft.player != null) displayHealth = (int) Math.ceil(minecraft.player.getHealth());
    }
}
