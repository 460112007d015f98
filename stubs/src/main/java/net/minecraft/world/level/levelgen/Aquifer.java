// Stand-in for Minecraft's aquifer (what fills a non-solid spot of terrain).
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public interface Aquifer {
    BlockState computeSubstance(int x, int y, int z, double density);

    static Aquifer createDisabled(FluidPicker picker) {
        return (x, y, z, density) -> {
            if (density > 0.0) return null;
            FluidStatus status = picker.computeFluid(x, y, z);
            return y < status.fluidLevel() ? status.fluidType() : Blocks.AIR.defaultBlockState();
        };
    }

    @FunctionalInterface
    interface FluidPicker {
        FluidStatus computeFluid(int x, int y, int z);
    }

    record FluidStatus(int fluidLevel, BlockState fluidType) {
    }
}
