// Stand-in for Minecraft's flat world generator (a fixed list of layers from the bottom up).
package net.minecraft.world.level.levelgen;

import java.util.List;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.StructureSet;

public class FlatLevelSource extends ChunkGenerator {
    private final int minY;
    private final List<BlockState> layers;
    private final Optional<HolderSet<StructureSet>> structureOverrides;

    public FlatLevelSource(BiomeSource biomeSource, int minY, List<BlockState> layers) { this(biomeSource, minY, layers, Optional.empty()); }

    /** Layers and, when given, the structure sets of the settings' "structure_overrides" in place of those of the biomes. */
    public FlatLevelSource(BiomeSource biomeSource, int minY, List<BlockState> layers, Optional<HolderSet<StructureSet>> structureOverrides) {
        super(biomeSource);
        this.minY = minY;
        this.layers = List.copyOf(layers);
        this.structureOverrides = structureOverrides;
    }

    @Override
    public ChunkGeneratorStructureState createState(HolderLookup<StructureSet> structureSets, RandomState randomState, long seed) {
        if (structureOverrides.isPresent()) return new ChunkGeneratorStructureState(randomState, biomeSource, seed, structureOverrides.get().stream().toList());
        return super.createState(structureSets, randomState, seed);
    }

    @Override
    public int getMinY() { return minY; }

    /** A flat land generates its layers only. */
    @Override
    public int getGenDepth() { return layers.size(); }

    @Override
    public BlockState getColumnBlock(int x, int y, int z, RandomState random) {
        int index = y - minY;
        return index >= 0 && index < layers.size() ? layers.get(index) : Blocks.AIR.defaultBlockState();
    }

    /** Each layer written across the chunk, nothing above them. */
    @Override
    public void fillFromNoise(ChunkAccess chunk, RandomState random) {
        // Heightmaps are left unchanged here, unlike Minecraft, which updates the world-generation
        // heightmaps for each placed block.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).isAir()) continue;
            for (int x = chunk.getPos().getMinBlockX(); x <= chunk.getPos().getMaxBlockX(); x++)
                for (int z = chunk.getPos().getMinBlockZ(); z <= chunk.getPos().getMaxBlockZ(); z++)
                    chunk.setBlockState(pos.set(x, minY + i, z), layers.get(i), Block.UPDATE_SKIP_ON_PLACE);
        }
    }
}
