// Stand-in for Minecraft's neighbor updater (tells a block that a neighbour changed).
package net.minecraft.world.level.redstone;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public interface NeighborUpdater {
    void neighborChanged(BlockState state, BlockPos pos, Block neighborBlock, Orientation orientation, boolean movedByPiston);

    /**
     * Ignored here; Minecraft's updaters pass the change to the block at pos.
     */
    default void neighborChanged(BlockPos pos, Block neighborBlock, Orientation orientation) {
    }

    static void executeUpdate(Level level, BlockState state, BlockPos pos, Block neighborBlock, Orientation orientation,
            boolean movedByPiston) {
        state.handleNeighborChanged(level, pos, neighborBlock, orientation, movedByPiston);
    }
}
