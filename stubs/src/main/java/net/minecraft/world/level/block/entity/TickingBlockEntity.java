// Stand-in for Minecraft's ticker of one block entity, as the level keeps it.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;

public interface TickingBlockEntity {
    void tick();
    boolean isRemoved();
    BlockPos getPos();
    String getType();
}
