// Stand-in for Minecraft's noise chunk (density and aquifer of one chunk column).
package net.minecraft.world.level.levelgen;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;

public class NoiseChunk implements AutoCloseable {
    private final DensityVolume volume;
    private final Aquifer aquifer;
    private final Map<DensityFunction, DensityFunction> cachingSamplers = new HashMap<>() {
        @Override
        public DensityFunction get(Object key) {
            return key instanceof DensityFunction f ? computeIfAbsent(f, k -> k) : null;
        }
    };

    public NoiseChunk(RandomState random, ChunkAccess chunk, NoiseGeneratorSettings settings, Aquifer.FluidPicker fluidPicker,
            Blender blender, DensityVolume volume) {
        this.volume = volume;
        // Aquifers are always disabled here, whatever the settings say, unlike Minecraft.
        this.aquifer = Aquifer.createDisabled(fluidPicker);
    }

    public Map<DensityFunction, DensityFunction> cachingSamplers() { return cachingSamplers; }

    public DensityVolume volume() { return volume; }

    public Aquifer aquifer() { return aquifer; }

    @Override
    public void close() {
    }
}
