// Stand-in for Minecraft's single-biome source.
package net.minecraft.world.level.biome;

import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.RandomState;

public class FixedBiomeSource extends BiomeSource {
    private final Holder<Biome> biome;

    public FixedBiomeSource(Holder<Biome> biome) { this.biome = biome; }

    @Override
    public Holder<Biome> getNoiseBiome(int x, int y, int z, RandomState random) { return biome; }

    @Override
    public Set<Holder<Biome>> possibleBiomes() { return Set.of(biome); }
}
