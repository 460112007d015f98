// Stand-in for Minecraft's huge fungus feature: a stem of four to twelve blocks under a cap of wart.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;

/**
 * Always returns true without checking the ground below, unlike Minecraft's huge fungus, which
 * fails on an invalid base block.
 */
public class HugeFungusFeature extends Feature {
    private final BlockState stem, hat;

    public HugeFungusFeature(BlockState stem, BlockState hat) {
        this.stem = stem;
        this.hat = hat;
    }

    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        int height = 4 + random.nextInt(9);
        for (int y = 0; y < height; y++) level.setBlock(origin.above(y), stem, Block.UPDATE_ALL);
        for (BlockPos pos : BlockPos.betweenClosed(origin.offset(-2, height - 1, -2), origin.offset(2, height, 2))) {
            if (level.getBlockState(pos).isAir()) level.setBlock(pos.immutable(), hat, Block.UPDATE_ALL);
        }
        return true;
    }
}
