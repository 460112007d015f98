// Stand-in for Minecraft's environment attribute: a value a level has at a position.
package net.minecraft.world.attribute;

import java.util.function.BiFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class EnvironmentAttribute<T> {
    private final BiFunction<Level, BlockPos, T> sampler;

    public EnvironmentAttribute(BiFunction<Level, BlockPos, T> sampler) { this.sampler = sampler; }

    T sample(Level level, BlockPos pos) { return sampler.apply(level, pos); }
}
