// Stand-in for Minecraft's flat world generator (a fixed list of layers from the bottom up).
package net.minecraft.world.level.levelgen;

import java.util.List;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.StructureSet;

public class FlatLevelSource extends ChunkGenerator {
    private final int minY;
    private final List<BlockState> layers;

    public FlatLevelSource(BiomeSource biomeSource, int minY, List<BlockState> layers) {
        super(biomeSource);
        this.minY = minY;
        this.layers = List.copyOf(layers);
    }

    @Override
    public ChunkGeneratorStructureState createState(HolderLookup<StructureSet> structureSets, RandomState randomState, long seed) {
        return super.createState(structureSets, randomState, seed);
    }

    @Override
    public int getMinY() { return minY; }

    @Override
    public BlockState getColumnBlock(int x, int y, int z, RandomState random) {
        int index = y - minY;
        return index >= 0 && index < layers.size() ? layers.get(index) : Blocks.AIR.defaultBlockState();
    }
}
