// Stand-in for Minecraft's chunk generator (no terrain of its own: base columns come from subclasses).
package net.minecraft.world.level.chunk;

import java.util.List;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.biome.BiomeSource;

public abstract class ChunkGenerator {
    protected final BiomeSource biomeSource;

    protected ChunkGenerator(BiomeSource biomeSource) { this.biomeSource = biomeSource; }

    public BiomeSource getBiomeSource() { return biomeSource; }

    public ChunkGeneratorStructureState createState(HolderLookup<StructureSet> structureSets, RandomState randomState, long seed) {
        List<net.minecraft.core.Holder<StructureSet>> sets = structureSets.listElements()
                .map(h -> (net.minecraft.core.Holder<StructureSet>) h).toList();
        return new ChunkGeneratorStructureState(randomState, biomeSource, seed, sets);
    }

    public int getMinY() { return 0; }

    public int getGenDepth() { return 384; }

    public int getSeaLevel() { return 63; }

    public BlockState getColumnBlock(int x, int y, int z, RandomState random) { return Blocks.AIR.defaultBlockState(); }

    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor height, RandomState random) {
        BlockState[] column = new BlockState[height.getHeight()];
        for (int i = 0; i < column.length; i++) column[i] = getColumnBlock(x, height.getMinY() + i, z, random);
        return new NoiseColumn(height.getMinY(), column);
    }

    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor height, RandomState random) {
        for (int y = height.getMinY() + height.getHeight() - 1; y >= height.getMinY(); y--) {
            if (type.isOpaque().test(getColumnBlock(x, y, z, random))) return y + 1;
        }
        return height.getMinY();
    }

    public int getFirstOccupiedHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor height, RandomState random) {
        return getBaseHeight(x, z, type, height, random) - 1;
    }
}
