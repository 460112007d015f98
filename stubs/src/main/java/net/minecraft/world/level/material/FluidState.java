// Stand-in for Minecraft's fluid state.
package net.minecraft.world.level.material;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateHolder;
import net.minecraft.world.level.block.state.properties.Property;

public final class FluidState extends StateHolder<Fluid, FluidState> {
    public FluidState(Fluid owner, Map<Property<?>, Comparable<?>> values) { super(owner, values); }

    public Fluid getType() { return owner; }
    public boolean isEmpty() { return owner.isEmpty(); }
    public boolean isSource() { return owner.isSource(this); }
    public int getAmount() { return owner.getAmount(this); }
    public boolean is(Fluid fluid) { return owner == fluid; }
    public boolean is(net.minecraft.tags.TagKey<Fluid> tag) { return owner.is(tag); }
    public boolean isSourceOfType(Fluid fluid) { return owner == fluid && isSource(); }

    public BlockState createLegacyBlock() {
        BlockState block = owner.isSame(Fluids.WATER) ? net.minecraft.world.level.block.Blocks.WATER.defaultBlockState()
                : owner.isSame(Fluids.LAVA) ? net.minecraft.world.level.block.Blocks.LAVA.defaultBlockState() : null;
        if (block == null) return net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
        boolean falling = hasProperty(FlowingFluid.FALLING) && getValue(FlowingFluid.FALLING);
        return block.setValue(LiquidBlock.LEVEL, isSource() ? 0 : 8 - Math.min(getAmount(), 8) + (falling ? 8 : 0));
    }

    public float getOwnHeight() { return getAmount() / 9.0F; }

    public float getHeight(net.minecraft.world.level.BlockGetter level, BlockPos pos) {
        return !isEmpty() && level.getFluidState(pos.above()).getType().isSame(owner) ? 1.0F : getOwnHeight();
    }

    public boolean isRandomlyTicking() { return owner.isRandomlyTicking(); }

    public void tick(ServerLevel level, BlockPos pos, BlockState state) { owner.tick(level, pos, state, this); }
    /**
     * Does nothing here; in Minecraft it passes to the fluid, and lava uses it to set nearby
     * blocks on fire.
     */
    public void randomTick(ServerLevel level, BlockPos pos, net.minecraft.util.RandomSource random) {}
}
