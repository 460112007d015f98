// Stand-in for Minecraft's per-level environment attribute lookup.
package net.minecraft.world.attribute;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class EnvironmentAttributeSystem {
    private final Level level;

    public EnvironmentAttributeSystem(Level level) { this.level = level; }

    public <T> T getValue(EnvironmentAttribute<T> attribute, BlockPos pos) { return attribute.sample(level, pos); }

    public <T> T getValue(EnvironmentAttribute<T> attribute, net.minecraft.world.phys.Vec3 pos) { return attribute.sample(level, BlockPos.containing(pos)); }
}
