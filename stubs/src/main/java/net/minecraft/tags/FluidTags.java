// Stand-in for Minecraft's vanilla FluidTags keys.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;

public final class FluidTags {
    private FluidTags() {}
    public static final TagKey<net.minecraft.world.level.material.Fluid> WATER = create("water");
    public static final TagKey<net.minecraft.world.level.material.Fluid> LAVA = create("lava");

    private static TagKey<net.minecraft.world.level.material.Fluid> create(String name) { return TagKey.create(Registries.FLUID, Identifier.withDefaultNamespace(name)); }
}
