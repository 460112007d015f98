// Stand-in for Minecraft's density function (terrain density at a block).
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;

@FunctionalInterface
public interface DensityFunction {
    double compute(int x, int y, int z);

    default DensityBuffer sampleVolume(DensityVolume volume) {
        double[] values = new double[volume.size()];
        for (int x = 0; x < volume.sizeX(); x++) for (int y = 0; y < volume.sizeY(); y++) for (int z = 0; z < volume.sizeZ(); z++) {
            values[volume.indexUnchecked(x, y, z)] = compute(volume.blockX(x), volume.blockY(y), volume.blockZ(z));
        }
        return new DensityBuffer(values);
    }
}
