// Stand-in for Minecraft's game mode kind (minimal; owned by the level helper).
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR
}
