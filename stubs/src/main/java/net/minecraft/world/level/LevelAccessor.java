// Stand-in for Minecraft's read/write access to a level (blocks, entities, scheduled ticks).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.LevelTickAccess;
import net.minecraft.world.ticks.LevelTicks;
import net.minecraft.world.ticks.ScheduledTick;
import net.minecraft.world.ticks.TickPriority;

public interface LevelAccessor extends BlockGetter, EntityGetter {
    boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft);

    default boolean setBlock(BlockPos pos, BlockState state, int flags) { return setBlock(pos, state, flags, 512); }

    /**
     * Always sets plain air with flags 3 and ignores movedByPiston, unlike Minecraft, which puts
     * back the block of any fluid at the spot and adds the piston flag when moved by a piston.
     */
    default boolean removeBlock(BlockPos pos, boolean movedByPiston) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    default boolean destroyBlock(BlockPos pos, boolean dropBlock) { return destroyBlock(pos, dropBlock, null); }

    default boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity breaker) { return destroyBlock(pos, dropBlock, breaker, 512); }

    /**
     * Ignores dropBlock and the breaker: no drops and no break effect, and air replaces any fluid,
     * unlike Minecraft, which drops items on request, plays the break event and leaves the fluid's
     * block.
     */
    default boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity breaker, int recursionLeft) {
        if (getBlockState(pos).isAir()) return false;
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3, recursionLeft);
    }

    /**
     * Adds nothing and reports false, unlike Minecraft, which spawns the entity into the level.
     */
    default boolean addFreshEntity(Entity entity) { return false; }

    default MinecraftServer getServer() { return null; }

    default RandomSource getRandom() { return RandomSource.create(); }

    default boolean isClientSide() { return false; }

    default RegistryAccess registryAccess() { return null; }

    /**
     * Always 0 here, unlike Minecraft's running level time, so a scheduled tick falls due at its
     * bare delay.
     */
    default long getGameTime() { return 0L; }

    default long nextSubTickCount() { return 0L; }

    default LevelTickAccess<Block> getBlockTicks() { return new LevelTicks<>(); }

    default LevelTickAccess<Fluid> getFluidTicks() { return new LevelTicks<>(); }

    private <T> ScheduledTick<T> createTick(BlockPos pos, T type, int delay, TickPriority priority) {
        return new ScheduledTick<>(type, pos, getGameTime() + delay, priority, nextSubTickCount());
    }

    private <T> ScheduledTick<T> createTick(BlockPos pos, T type, int delay) {
        return new ScheduledTick<>(type, pos, getGameTime() + delay, nextSubTickCount());
    }

    default void scheduleTick(BlockPos pos, Block block, int delay, TickPriority priority) {
        getBlockTicks().schedule(createTick(pos, block, delay, priority));
    }

    default void scheduleTick(BlockPos pos, Block block, int delay) {
        getBlockTicks().schedule(createTick(pos, block, delay));
    }

    default void scheduleTick(BlockPos pos, Fluid fluid, int delay, TickPriority priority) {
        getFluidTicks().schedule(createTick(pos, fluid, delay, priority));
    }

    default void scheduleTick(BlockPos pos, Fluid fluid, int delay) {
        getFluidTicks().schedule(createTick(pos, fluid, delay));
    }

    /** Height of the first spot above the highest block of the column that the heightmap type counts. */
    default int getHeight(net.minecraft.world.level.levelgen.Heightmap.Types type, int x, int z) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = getMaxY(); y >= getMinY(); y--) {
            BlockState state = getBlockState(pos.set(x, y, z));
            boolean counts = switch (type) {
                case WORLD_SURFACE, WORLD_SURFACE_WG -> !state.isAir();
                case OCEAN_FLOOR, OCEAN_FLOOR_WG -> state.blocksMotion();
                case MOTION_BLOCKING -> state.blocksMotion() || !state.getFluidState().isEmpty();
                case MOTION_BLOCKING_NO_LEAVES -> (state.blocksMotion() || !state.getFluidState().isEmpty())
                        && !state.is(net.minecraft.tags.BlockTags.LEAVES);
            };
            if (counts) return y + 1;
        }
        return getMinY();
    }

    default BlockPos getHeightmapPos(net.minecraft.world.level.levelgen.Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }

    default boolean hasChunkAt(BlockPos pos) { return true; }

    default boolean hasChunk(int chunkX, int chunkZ) { return true; }

    default void levelEvent(Entity source, int type, BlockPos pos, int data) {}

    default void levelEvent(int type, BlockPos pos, int data) { levelEvent(null, type, pos, data); }
}
