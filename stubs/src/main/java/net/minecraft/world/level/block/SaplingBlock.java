// Stand-in for Minecraft's sapling: bone meal advances its stage, then grows its tree (the sapling stays if the tree is not placed).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.levelgen.feature.TreeFeature;

/**
 * Grows only by bone meal here, with no random-tick growth as in Minecraft, where a sapling in
 * enough light advances on its own.
 */
public class SaplingBlock extends Block implements BonemealableBlock {
    public static final IntegerProperty STAGE = BlockStateProperties.STAGE;
    private final TreeFeature tree;

    public SaplingBlock(TreeFeature tree, Properties properties) {
        super(properties);
        this.tree = tree;
        registerDefaultState(defaultBlockState().setValue(STAGE, 0));
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(STAGE); }

    @Override public boolean isValidBonemealTarget(Level level, BlockPos pos, BlockState state) { return true; }

    @Override public void performBonemeal(ServerLevel level, RandomSource random, BlockPos pos, BlockState state) {
        if (state.getValue(STAGE) == 0) {
            level.setBlock(pos, state.setValue(STAGE, 1), UPDATE_INVISIBLE);
            return;
        }
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), UPDATE_INVISIBLE);
        if (!tree.place(level, level.getChunkSource().getGenerator(), random, pos)) level.setBlock(pos, state, UPDATE_INVISIBLE);
    }
}
