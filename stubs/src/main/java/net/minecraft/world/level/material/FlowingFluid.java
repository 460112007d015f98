// Stand-in for Minecraft's flowing fluid (water, lava): a source form and a flowing form with a level; on its ticks it falls or spreads out.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public abstract class FlowingFluid extends Fluid {
    public static final BooleanProperty FALLING = BooleanProperty.create("falling");
    public static final IntegerProperty LEVEL = IntegerProperty.create("level", 1, 8);

    public abstract Fluid getFlowing();
    public abstract Fluid getSource();

    /** Ticks between the fluid's spreading steps. */
    public abstract int getTickDelay(Level level);

    /** How much less the fluid is one block further out. */
    protected abstract int getDropOff();

    public FluidState getSource(boolean falling) { return getSource().defaultFluidState().setValue(FALLING, falling); }
    public FluidState getFlowing(int amount, boolean falling) {
        return getFlowing().defaultFluidState().setValue(LEVEL, amount).setValue(FALLING, falling);
    }

    @Override public boolean isSame(Fluid other) { return other == getSource() || other == getFlowing(); }

    /**
     * Only spreads; Minecraft's tick first recomputes a flowing block from its neighbours, so
     * unfed flow shrinks and dries up and two water sources can fill a gap with a new source,
     * while here fluid is never lowered or removed.
     */
    @Override
    protected void tick(ServerLevel level, BlockPos pos, BlockState blockState, FluidState fluidState) { spread(level, pos, blockState, fluidState); }

    /** Down, falling, where it can; otherwise out to the sides, less by the drop-off (a flowing fluid over its own kind only feeds it). */
    protected void spread(ServerLevel level, BlockPos pos, BlockState blockState, FluidState fluidState) {
        if (fluidState.isEmpty()) return;
        BlockPos below = pos.below();
        BlockState belowState = level.getBlockState(below);
        if (canSpreadTo(belowState, 8)) {
            spreadTo(level, below, belowState, Direction.DOWN, getFlowing(8, true));
            return;
        }
        if (!fluidState.isSource() && isSame(belowState.getFluidState().getType())) return;
        int amount = fluidState.getAmount() - getDropOff();
        if (amount <= 0) return;
        // Spreads to every open side alike, whereas Minecraft spreads only toward the nearest way
        // down within a few blocks when there is one.
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos side = pos.relative(direction);
            BlockState sideState = level.getBlockState(side);
            if (canSpreadTo(sideState, amount)) spreadTo(level, side, sideState, direction, getFlowing(amount, false));
        }
    }

    /** Into a replaceable block without fluid, or into less of the same flowing fluid. */
    private boolean canSpreadTo(BlockState state, int amount) {
        FluidState fluid = state.getFluidState();
        return fluid.isEmpty() ? state.canBeReplaced() : isSame(fluid.getType()) && !fluid.isSource() && fluid.getAmount() < amount;
    }

    /**
     * Just places the block; Minecraft first has the replaced block drop its items.
     */
    protected void spreadTo(LevelAccessor level, BlockPos pos, BlockState state, Direction direction, FluidState fluid) {
        level.setBlock(pos, fluid.createLegacyBlock(), Block.UPDATE_ALL);
    }

    /** A source fluid and its flowing form, linked to each other. */
    static FlowingFluid family(int tickDelay, int dropOff) {
        Source source = new Source(tickDelay, dropOff);
        source.flowing = new Flowing(source);
        return source;
    }

    static final class Source extends FlowingFluid {
        private final int tickDelay, dropOff;
        private Flowing flowing;
        Source(int tickDelay, int dropOff) {
            this.tickDelay = tickDelay;
            this.dropOff = dropOff;
        }
        @Override protected void createFluidStateDefinition(StateDefinition.Builder<Fluid, FluidState> builder) { builder.add(FALLING); }
        @Override public Fluid getFlowing() { return flowing; }
        @Override public Fluid getSource() { return this; }
        @Override public int getTickDelay(Level level) { return tickDelay; }
        @Override protected int getDropOff() { return dropOff; }
        @Override public boolean isSource(FluidState state) { return true; }
        @Override public int getAmount(FluidState state) { return 8; }
    }

    static final class Flowing extends FlowingFluid {
        private final Source source;
        Flowing(Source source) {
            this.source = source;
            registerDefaultState(defaultFluidState().setValue(LEVEL, 7));
        }
        @Override protected void createFluidStateDefinition(StateDefinition.Builder<Fluid, FluidState> builder) { builder.add(FALLING, LEVEL); }
        @Override public Fluid getFlowing() { return this; }
        @Override public Fluid getSource() { return source; }
        @Override public int getTickDelay(Level level) { return source.tickDelay; }
        @Override protected int getDropOff() { return source.dropOff; }
        @Override public int getAmount(FluidState state) { return state.getValue(LEVEL); }
    }
}
