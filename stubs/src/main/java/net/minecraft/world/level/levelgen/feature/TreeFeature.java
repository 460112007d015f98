// Stand-in for Minecraft's tree feature: a trunk of four to six logs under a crown of leaves.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;

/**
 * Always returns true, even without room for the trunk, unlike Minecraft's tree feature, which
 * then fails.
 */
public class TreeFeature extends Feature {
    private final BlockState trunk, foliage;

    public TreeFeature(BlockState trunk, BlockState foliage) {
        this.trunk = trunk;
        this.foliage = foliage;
    }

    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        int height = 4 + random.nextInt(3);
        for (int y = 0; y < height; y++) level.setBlock(origin.above(y), trunk, Block.UPDATE_ALL);
        for (BlockPos pos : BlockPos.betweenClosed(origin.offset(-2, height - 2, -2), origin.offset(2, height, 2))) {
            if (level.getBlockState(pos).isAir()) level.setBlock(pos.immutable(), foliage, Block.UPDATE_ALL);
        }
        return true;
    }
}
