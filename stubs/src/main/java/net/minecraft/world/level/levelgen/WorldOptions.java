// Stand-in for Minecraft's world options (seed and whether structures generate).
package net.minecraft.world.level.levelgen;

public record WorldOptions(long seed, boolean generateStructures, boolean generateBonusChest) {
}
