// Stand-in for Minecraft's suspicious sand and gravel: a block with a brushable block entity that turns into another block once brushed.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BrushableBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * This does not fall like Minecraft's BrushableBlock.
 */
public class BrushableBlock extends Block implements EntityBlock {
    private final Block turnsInto;

    public BrushableBlock(Block turnsInto, Properties properties) {
        super(properties);
        this.turnsInto = turnsInto;
    }

    public Block getTurnsInto() { return turnsInto; }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new BrushableBlockEntity(pos, state); }
}
