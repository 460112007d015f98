// Stand-in for Minecraft's level as world generation writes it.
package net.minecraft.world.level;

public interface WorldGenLevel extends ServerLevelAccessor {
    long getSeed();
}
