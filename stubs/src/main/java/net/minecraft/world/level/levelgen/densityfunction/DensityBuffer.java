// Stand-in for the sampled values of a density function over a volume.
package net.minecraft.world.level.levelgen.densityfunction;

public final class DensityBuffer implements AutoCloseable {
    private final double[] values;

    public DensityBuffer(double[] values) { this.values = values; }

    public double get(int index) { return values[index]; }

    @Override
    public void close() {
    }
}
