// Stand-in for Minecraft's game rule category.
package net.minecraft.world.level.gamerules;

public enum GameRuleCategory {
    PLAYER, MOBS, SPAWNING, DROPS, UPDATES, CHAT, MISC
}
