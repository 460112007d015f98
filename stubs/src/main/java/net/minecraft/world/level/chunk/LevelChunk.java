// Stand-in for Minecraft's loaded chunk; its sections read and write the level's blocks.
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.ticks.LevelChunkTicks;

public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos, level, index -> levelSection(level, pos, (index + level.getMinSectionY()) << 4));
        this.level = level;
    }

    private static LevelChunkSection levelSection(Level level, ChunkPos pos, int baseY) {
        int baseX = pos.getMinBlockX(), baseZ = pos.getMinBlockZ();
        return new LevelChunkSection(new PalettedContainer<>(new PalettedContainer.Backing<BlockState>() {
            public BlockState get(int x, int y, int z) { return level.getBlockState(new BlockPos(baseX + x, baseY + y, baseZ + z)); }

            public void set(int x, int y, int z, BlockState value) { level.setBlock(new BlockPos(baseX + x, baseY + y, baseZ + z), value, 0); }
        }), level instanceof ServerLevel server ? () -> server.isRandomlyTickingSection(SectionPos.asLong(pos.x(), baseY >> 4, pos.z())) : null);
    }

    /** Each block of the chunk that gives light, with its state. */
    public void findBlockLightSources(BiConsumer<BlockPos, BlockState> output) {
        for (BlockPos pos : level.lightSources()) {
            if ((pos.getX() >> 4) == chunkPos.x() && (pos.getZ() >> 4) == chunkPos.z()) output.accept(pos, level.getBlockState(pos));
        }
    }

    public Level getLevel() { return level; }

    @Override
    public BlockState getBlockState(BlockPos pos) { return level.getBlockState(pos); }

    @Override
    public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    @Override
    public BlockState setBlockState(BlockPos pos, BlockState state, int flags) {
        BlockState old = level.getBlockState(pos);
        level.setBlock(pos, state, flags);
        markUnsaved();
        return old == state ? null : old;
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) { return level.getBlockEntity(pos); }

    @Override
    public void removeBlockEntity(BlockPos pos) { level.removeBlockEntity(pos); }

    private StructureManager structures() { return level instanceof ServerLevel server ? server.structureManager() : null; }

    @Override
    public StructureStart getStartForStructure(Structure structure) {
        StructureManager structures = structures();
        return structures == null ? super.getStartForStructure(structure) : structures.getStartForStructure(chunkPos, structure);
    }

    @Override
    public void setStartForStructure(Structure structure, StructureStart start) {
        StructureManager structures = structures();
        if (structures == null) super.setStartForStructure(structure, start);
        else {
            structures.setStartForStructure(chunkPos, structure, start);
            markUnsaved();
        }
    }

    @Override
    public Map<Structure, StructureStart> getAllStarts() {
        StructureManager structures = structures();
        if (structures == null) return super.getAllStarts();
        Map<Structure, StructureStart> starts = new LinkedHashMap<>();
        for (StructureStart start : structures.allStarts()) {
            if (start.getStructure() != null && start.getChunkPos().equals(chunkPos)) starts.put(start.getStructure(), start);
        }
        return starts;
    }

    @Override
    public Map<Structure, LongSet> getAllReferences() {
        StructureManager structures = structures();
        if (structures == null) return super.getAllReferences();
        Map<Structure, LongSet> references = new LinkedHashMap<>();
        for (StructureStart start : structures.startsForStructure(chunkPos, structure -> true)) {
            references.computeIfAbsent(start.getStructure(), s -> new LongOpenHashSet()).add(start.getChunkPos().pack());
        }
        return references;
    }

    public LevelChunkTicks<Block> getBlockTicks() { return level.getChunkBlockTicks(chunkPos); }

    public LevelChunkTicks<Fluid> getFluidTicks() { return level.getChunkFluidTicks(chunkPos); }

    /**
     * This stub does nothing here, unlike Minecraft, which unpacks the chunk's saved block and
     * fluid ticks for scheduling.
     */
    public void unpackTicks(long gameTime) {
    }
}
