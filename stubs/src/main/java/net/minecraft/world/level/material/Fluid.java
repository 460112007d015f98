// Stand-in for Minecraft's fluid type.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.state.StateDefinition;

public abstract class Fluid {
    protected final StateDefinition<Fluid, FluidState> stateDefinition;
    private FluidState defaultFluidState;

    protected Fluid() {
        StateDefinition.Builder<Fluid, FluidState> builder = new StateDefinition.Builder<>(this);
        createFluidStateDefinition(builder);
        this.stateDefinition = builder.create(Fluid::defaultFluidState, FluidState::new);
        this.defaultFluidState = stateDefinition.any();
    }

    protected void createFluidStateDefinition(StateDefinition.Builder<Fluid, FluidState> builder) {}

    protected final void registerDefaultState(FluidState state) { this.defaultFluidState = state; }

    public final FluidState defaultFluidState() { return defaultFluidState; }

    public StateDefinition<Fluid, FluidState> getStateDefinition() { return stateDefinition; }

    /**
     * Defaults to false and 0 here; in Minecraft both are abstract and each fluid defines them.
     */
    public boolean isSource(FluidState state) { return false; }

    public int getAmount(FluidState state) { return 0; }

    public boolean is(net.minecraft.tags.TagKey<Fluid> tag) {
        return net.minecraft.core.registries.BuiltInRegistries.FLUID.wrapAsHolder(this).is(tag);
    }

    public boolean isSame(Fluid other) { return other == this; }

    protected boolean isRandomlyTicking() { return false; }

    protected void tick(net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos,
                        net.minecraft.world.level.block.state.BlockState blockState, FluidState fluidState) {}

    protected boolean isEmpty() { return false; }
}
