// Stand-in for Minecraft's loaded chunk; its sections read and write the level's blocks.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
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
        super(pos, level);
        this.level = level;
        for (int i = 0; i < sections.length; i++) {
            int baseX = pos.getMinBlockX(), baseY = getSectionYFromSectionIndex(i) << 4, baseZ = pos.getMinBlockZ();
            sections[i] = new LevelChunkSection(new PalettedContainer<>(new PalettedContainer.Backing<BlockState>() {
                public BlockState get(int x, int y, int z) { return level.getBlockState(new BlockPos(baseX + x, baseY + y, baseZ + z)); }

                public void set(int x, int y, int z, BlockState value) { level.setBlock(new BlockPos(baseX + x, baseY + y, baseZ + z), value, 0); }
            }));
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

    public LevelChunkTicks<Block> getBlockTicks() { return level.getChunkBlockTicks(chunkPos); }

    public LevelChunkTicks<Fluid> getFluidTicks() { return level.getChunkFluidTicks(chunkPos); }

    public void unpackTicks(long gameTime) {
    }
}
