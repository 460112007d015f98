// Stand-in for Minecraft's data fixer types (minimal; created by the worldgen helper, owned by core).
package net.minecraft.util.datafix;

public enum DataFixTypes {
    LEVEL, PLAYER, CHUNK, SAVED_DATA_COMMAND_STORAGE, SAVED_DATA_SCOREBOARD
}
