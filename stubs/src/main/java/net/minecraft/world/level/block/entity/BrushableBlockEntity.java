// Stand-in for Minecraft's suspicious sand/gravel block entity: brushed ten times, at most once per cooldown, it turns into its plain block.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BrushableBlock;
import net.minecraft.world.level.block.state.BlockState;

public class BrushableBlockEntity extends BlockEntity {
    private int brushCount;
    private long coolDownEndsAtTick;
    private Direction hitDirection;

    public BrushableBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.BRUSHABLE_BLOCK, pos, state); }

    /** One stroke of a brush; true when it was the last. */
    public boolean brush(long gameTime, ServerLevel level, LivingEntity user, Direction direction, ItemStack brush) {
        if (hitDirection == null) hitDirection = direction;
        if (gameTime < this.coolDownEndsAtTick) return false;
        coolDownEndsAtTick = gameTime + 10L;
        brushCount += 1;
        if (brushCount < 10) return false;
        // Unlike Minecraft, this stub drops no item and sets no dusted stage.
        if (getBlockState().getBlock() instanceof BrushableBlock block) level.setBlock(getBlockPos(), block.getTurnsInto().defaultBlockState(), Block.UPDATE_ALL);
        return true;
    }
}
