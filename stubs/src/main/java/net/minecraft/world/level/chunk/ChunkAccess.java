// Stand-in for Minecraft's chunk (sections, heightmaps, structure starts, block entities).
package net.minecraft.world.level.chunk;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.function.IntFunction;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;
    protected final LevelHeightAccessor levelHeightAccessor;
    protected final LevelChunkSection[] sections;
    protected final Map<Heightmap.Types, Heightmap> heightmaps = new EnumMap<>(Heightmap.Types.class);
    protected final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final Map<Structure, StructureStart> structureStarts = new HashMap<>();
    private final Map<Structure, LongSet> structureReferences = new HashMap<>();
    private boolean unsaved;

    protected ChunkAccess(ChunkPos chunkPos, LevelHeightAccessor levelHeightAccessor, IntFunction<LevelChunkSection> sectionFactory) {
        this.chunkPos = chunkPos;
        this.levelHeightAccessor = levelHeightAccessor;
        this.sections = new LevelChunkSection[levelHeightAccessor.getSectionsCount()];
        for (int i = 0; i < sections.length; i++) sections[i] = sectionFactory.apply(i);
    }

    public ChunkPos getPos() { return chunkPos; }

    public LevelChunkSection[] getSections() { return sections; }

    public LevelChunkSection getSection(int index) { return sections[index]; }

    public int getSectionsCount() { return sections.length; }

    public int getMinSectionY() { return levelHeightAccessor.getMinY() >> 4; }

    public int getSectionIndex(int y) { return (y >> 4) - getMinSectionY(); }

    public int getSectionYFromSectionIndex(int index) { return index + getMinSectionY(); }

    @Override
    public int getMinY() { return levelHeightAccessor.getMinY(); }

    @Override
    public int getHeight() { return levelHeightAccessor.getHeight(); }

    public Heightmap getOrCreateHeightmapUnprimed(Heightmap.Types type) {
        return heightmaps.computeIfAbsent(type, t -> new Heightmap(this, t));
    }

    public void setHeightmap(Heightmap.Types type, long[] data) { heightmaps.put(type, new Heightmap(type, data)); }

    /** The y of the highest block in the column (local x/z) that the heightmap type counts. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        // Each call scans the blocks from the top and ignores the stored heightmaps, while
        // Minecraft reads the value from the chunk's heightmap of that type.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int blockX = chunkPos.getMinBlockX() + (x & 15), blockZ = chunkPos.getMinBlockZ() + (z & 15);
        for (int y = getMaxY(); y >= getMinY(); y--) {
            if (type.isOpaque().test(getBlockState(pos.set(blockX, y, blockZ)))) return y;
        }
        return getMinY() - 1;
    }

    public StructureStart getStartForStructure(Structure structure) { return structureStarts.get(structure); }

    public void setStartForStructure(Structure structure, StructureStart start) {
        structureStarts.put(structure, start);
        markUnsaved();
    }

    /**
     * The live map is returned here, while Minecraft's chunk hands out an unmodifiable view.
     */
    public Map<Structure, StructureStart> getAllStarts() { return structureStarts; }

    public void addReferenceForStructure(Structure structure, long reference) {
        // Unlike setStartForStructure, this does not mark the chunk unsaved, though Minecraft's
        // chunk does so for a new reference too.
        structureReferences.computeIfAbsent(structure, s -> new LongOpenHashSet()).add(reference);
    }

    public Map<Structure, LongSet> getAllReferences() { return structureReferences; }

    public void markUnsaved() { unsaved = true; }

    public boolean isUnsaved() { return unsaved; }

    /**
     * Does nothing here, while Minecraft's chunk fills its sky light sources from its blocks.
     */
    public void initializeLightSources() {
    }

    public void removeBlockEntity(BlockPos pos) { blockEntities.remove(pos); }

    public void setBlockEntity(BlockEntity blockEntity) { blockEntities.put(blockEntity.getBlockPos(), blockEntity); }

    public abstract BlockState setBlockState(BlockPos pos, BlockState state, int flags);
}
