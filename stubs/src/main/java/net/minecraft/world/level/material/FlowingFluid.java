// Stand-in for Minecraft's flowing fluid (water, lava): a source form and a flowing form with a level.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public abstract class FlowingFluid extends Fluid {
    public static final BooleanProperty FALLING = BooleanProperty.create("falling");
    public static final IntegerProperty LEVEL = IntegerProperty.create("level", 1, 8);

    public abstract Fluid getFlowing();
    public abstract Fluid getSource();

    public FluidState getSource(boolean falling) { return getSource().defaultFluidState().setValue(FALLING, falling); }
    public FluidState getFlowing(int amount, boolean falling) {
        return getFlowing().defaultFluidState().setValue(LEVEL, amount).setValue(FALLING, falling);
    }

    @Override public boolean isSame(Fluid other) { return other == getSource() || other == getFlowing(); }

    /** A source fluid and its flowing form, linked to each other. */
    static FlowingFluid family() {
        Source source = new Source();
        source.flowing = new Flowing(source);
        return source;
    }

    static final class Source extends FlowingFluid {
        private Flowing flowing;
        @Override protected void createFluidStateDefinition(StateDefinition.Builder<Fluid, FluidState> builder) { builder.add(FALLING); }
        @Override public Fluid getFlowing() { return flowing; }
        @Override public Fluid getSource() { return this; }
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
        @Override public int getAmount(FluidState state) { return state.getValue(LEVEL); }
    }
}
