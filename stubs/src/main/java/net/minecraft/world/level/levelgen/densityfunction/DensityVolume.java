// Stand-in for a box of sample points over which a density function is evaluated.
package net.minecraft.world.level.levelgen.densityfunction;

public record DensityVolume(int sizeX, int sizeY, int sizeZ, int minX, int minY, int minZ) {
    public int blockX(int x) { return minX + x; }

    public int blockY(int y) { return minY + y; }

    public int blockZ(int z) { return minZ + z; }

    public int size() { return sizeX * sizeY * sizeZ; }

    public int indexUnchecked(int x, int y, int z) { return (x * sizeZ + z) * sizeY + y; }
}
