// Stand-in for Minecraft's noise-based generator: terrain is solid where the final density is positive.
package net.minecraft.world.level.levelgen;

import java.util.function.Supplier;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class NoiseBasedChunkGenerator extends ChunkGenerator {
    private final Holder<NoiseGeneratorSettings> settings;
    private final Supplier<Aquifer.FluidPicker> globalFluidPicker;

    public NoiseBasedChunkGenerator(BiomeSource biomeSource, Holder<NoiseGeneratorSettings> settings) {
        super(biomeSource);
        this.settings = settings;
        NoiseGeneratorSettings value = settings.value();
        // One fluid at sea level everywhere; Minecraft's picker also gives lava in the lowest
        // layers.
        Aquifer.FluidStatus sea = new Aquifer.FluidStatus(value.seaLevel(), value.defaultFluid());
        this.globalFluidPicker = () -> (x, y, z) -> sea;
    }

    public Holder<NoiseGeneratorSettings> generatorSettings() { return settings; }

    @Override
    public int getMinY() { return settings.value().noiseSettings().minY(); }

    @Override
    public int getGenDepth() { return settings.value().noiseSettings().height(); }

    @Override
    public int getSeaLevel() { return settings.value().seaLevel(); }

    @Override
    public BlockState getColumnBlock(int x, int y, int z, RandomState random) {
        NoiseGeneratorSettings value = settings.value();
        double density = value.noiseRouter().finalDensity().compute(x, y, z);
        BlockState state = Aquifer.createDisabled(globalFluidPicker.get()).computeSubstance(x, y, z, density);
        return state == null ? value.defaultBlock() : state;
    }
}
