// Stand-in for Minecraft's nether fungus: on its nylium, bone meal grows it into a huge fungus.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.HugeFungusFeature;

public class FungusBlock extends Block implements BonemealableBlock {
    private final HugeFungusFeature feature;
    private final Block requiredBlock;

    public FungusBlock(HugeFungusFeature feature, Block requiredBlock, Properties properties) {
        super(properties);
        this.feature = feature;
        this.requiredBlock = requiredBlock;
    }

    @Override public boolean isValidBonemealTarget(Level level, BlockPos pos, BlockState state) { return level.getBlockState(pos.below()).is(requiredBlock); }

    @Override public void performBonemeal(ServerLevel level, RandomSource random, BlockPos pos, BlockState state) {
        feature.place(level, level.getChunkSource().getGenerator(), random, pos);
    }
}
