// Stand-in for Minecraft's flowing fluid (water, lava): a source and a flowing form with a level.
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

    public static class Source extends FlowingFluid {
        private final FlowingFluid family;
        public Source(FlowingFluid family) { this.family = family; }
        @Override protected void createFluidStateDefinition(StateDefinition.Builder<Fluid, FluidState> builder) { builder.add(FALLING); }
        @Override public Fluid getFlowing() { return family.getFlowing(); }
        @Override public Fluid getSource() { return this; }
        @Override public boolean isSource(FluidState state) { return true; }
        @Override public int getAmount(FluidState state) { return 8; }
    }

    public static class Flowing extends FlowingFluid {
        private Fluid source;
        public Flowing() { registerDefaultState(defaultFluidState().setValue(LEVEL, 7)); }
        void setSource(Fluid source) { this.source = source; }
        @Override protected void createFluidStateDefinition(StateDefinition.Builder<Fluid, FluidState> builder) { builder.add(FALLING, LEVEL); }
        @Override public Fluid getFlowing() { return this; }
        @Override public Fluid getSource() { return source; }
        @Override public int getAmount(FluidState state) { return state.getValue(LEVEL); }
    }

    static FlowingFluid.Source family() {
        Flowing flowing = new Flowing();
        Source source = new Source(null) {
            @Override public Fluid getFlowing() { return flowing; }
        };
        flowing.setSource(source);
        return source;
    }
}
