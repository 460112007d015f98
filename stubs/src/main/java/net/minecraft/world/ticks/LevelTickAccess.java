// Stand-in for Minecraft's level-wide scheduled tick access.
package net.minecraft.world.ticks;

import net.minecraft.core.BlockPos;

public interface LevelTickAccess<T> extends TickContainerAccess<T> {
    boolean willTickThisTick(BlockPos pos, T type);
}
