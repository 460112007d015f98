// Stand-in for Minecraft's biome source.
package net.minecraft.world.level.biome;

import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.RandomState;

public abstract class BiomeSource {
    public abstract Holder<Biome> getNoiseBiome(int x, int y, int z, RandomState random);

    public abstract Set<Holder<Biome>> possibleBiomes();

    public BiomeResolver createCachingResolver(RandomState random) {
        return (x, y, z) -> getNoiseBiome(x, y, z, random);
    }
}
