// Stand-in for Minecraft's chunk generator (no terrain of its own: base columns come from subclasses).
package net.minecraft.world.level.chunk;

import com.mojang.datafixers.util.Pair;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.biome.BiomeSource;

public abstract class ChunkGenerator {
    protected final BiomeSource biomeSource;

    protected ChunkGenerator(BiomeSource biomeSource) { this.biomeSource = biomeSource; }

    public BiomeSource getBiomeSource() { return biomeSource; }

    /** The structure sets with a structure that may start in one of the biome source's biomes. */
    public ChunkGeneratorStructureState createState(HolderLookup<StructureSet> structureSets, RandomState randomState, long seed) {
        Set<Holder<Biome>> biomes = biomeSource.possibleBiomes();
        List<Holder<StructureSet>> sets = structureSets.listElements()
                .filter(set -> set.value().structures().stream().anyMatch(entry -> biomes.stream().anyMatch(entry.structure().value().biomes()::contains)))
                .map(h -> (Holder<StructureSet>) h).toList();
        return new ChunkGeneratorStructureState(randomState, biomeSource, seed, sets);
    }

    /**
     * These are fixed values here, while in Minecraft each generator supplies its own minimum y,
     * depth and sea level.
     */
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

    /** The structure-starts step of a chunk: each set whose placement selects the chunk starts the first of its structures
     * (in list order) that generates there; a valid start is stored in the chunk's place. */
    public void createStructures(RegistryAccess access, ChunkGeneratorStructureState state, StructureManager structures,
            ChunkPos chunk, LevelHeightAccessor height) {
        for (Holder<StructureSet> set : state.possibleStructureSets()) {
            if (!set.value().placement().isStructureChunk(state, chunk.x(), chunk.z())) continue;
            // Entries are tried in list order and their weights are ignored, while Minecraft tries
            // a set's entries in a weighted random order seeded from the chunk.
            for (StructureSet.StructureSelectionEntry entry : set.value().structures()) {
                StructureStart start = entry.structure().value().generate(entry.structure(), new Structure.GenerationContext(access, this,
                        biomeSource, state.randomState(), state.getLevelSeed(), chunk, height));
                if (start.isValid()) {
                    structures.setStartForStructure(chunk, entry.structure().value(), start);
                    break;
                }
            }
        }
    }

    /** The terrain step: every non-air block of the base columns written into the chunk. */
    public void fillFromNoise(ChunkAccess chunk, RandomState random) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = chunk.getPos().getMinBlockX(); x <= chunk.getPos().getMaxBlockX(); x++)
            for (int z = chunk.getPos().getMinBlockZ(); z <= chunk.getPos().getMaxBlockZ(); z++)
                for (int y = chunk.getMinY(); y <= chunk.getMaxY(); y++) {
                    BlockState state = getColumnBlock(x, y, z, random);
                    if (!state.isAir()) chunk.setBlockState(pos.set(x, y, z), state, Block.UPDATE_SKIP_ON_PLACE);
                }
    }

    /** The features step: each structure start reaching into the chunk places its pieces' blocks inside the chunk. */
    public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structures) {
        ChunkPos pos = chunk.getPos();
        BoundingBox box = new BoundingBox(pos.getMinBlockX(), chunk.getMinY(), pos.getMinBlockZ(), pos.getMaxBlockX(), chunk.getMaxY(), pos.getMaxBlockZ());
        RandomSource random = RandomSource.create(level.getSeed() ^ pos.pack());
        // Only structure pieces are placed here, while Minecraft's features step also places each
        // biome's features, step by step.
        for (StructureStart start : structures.startsForStructure(pos, structure -> true)) start.placeInChunk(level, structures, this, random, box, pos);
    }

    /** The nearest start of the structures that their placements plan, its start made where the planned chunk has none yet:
     * for concentric rings, the ring positions; for random spread, the chunk each grid cell within radius chunks picks. */
    public Pair<BlockPos, Holder<Structure>> findNearestMapStructure(ServerLevel level, HolderSet<Structure> structures, BlockPos pos,
            int radius, boolean skipKnownStructures) {
        ChunkGeneratorStructureState state = level.getChunkSource().getGeneratorState();
        Pair<BlockPos, Holder<Structure>> nearest = null;
        // skipKnownStructures is ignored here, while Minecraft's search uses it when choosing
        // among the starts it finds.
        for (Holder<Structure> structure : structures) {
            for (StructurePlacement placement : state.getPlacementsForStructure(structure)) {
                List<ChunkPos> planned = new java.util.ArrayList<>();
                if (placement instanceof ConcentricRingsStructurePlacement rings) planned.addAll(state.getRingPositionsFor(rings));
                if (placement instanceof RandomSpreadStructurePlacement spread) {
                    int cells = Math.max(1, radius / spread.spacing()), x = Math.floorDiv(pos.getX() >> 4, spread.spacing()), z = Math.floorDiv(pos.getZ() >> 4, spread.spacing());
                    for (int dx = -cells; dx <= cells; dx++) for (int dz = -cells; dz <= cells; dz++)
                        planned.add(spread.getPotentialStructureChunk(state.getLevelSeed(), (x + dx) * spread.spacing(), (z + dz) * spread.spacing()));
                }
                for (ChunkPos chunk : planned) {
                    level.getChunkSource().createStructureStarts(chunk);
                    StructureStart start = level.structureManager().getStartForStructure(chunk, structure.value());
                    if (start == null || !start.isValid()) continue;
                    BlockPos at = placement.getLocatePos(chunk);
                    if (nearest == null || at.distSqr(pos) < nearest.getFirst().distSqr(pos)) nearest = Pair.of(at, structure);
                }
            }
        }
        return nearest;
    }
}
