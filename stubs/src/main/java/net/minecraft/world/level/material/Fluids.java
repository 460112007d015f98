// Stand-in for Minecraft's fluid constants, registered under their minecraft: ids with their own fluid tag.
package net.minecraft.world.level.material;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;

public final class Fluids {
    public static final Fluid EMPTY = register("empty", new EmptyFluid(), null);
    public static final FlowingFluid WATER = register("water", FlowingFluid.family(5, 1), FluidTags.WATER);
    public static final FlowingFluid FLOWING_WATER = register("flowing_water", (FlowingFluid) WATER.getFlowing(), FluidTags.WATER);
    public static final FlowingFluid LAVA = register("lava", FlowingFluid.family(30, 2), FluidTags.LAVA);
    public static final FlowingFluid FLOWING_LAVA = register("flowing_lava", (FlowingFluid) LAVA.getFlowing(), FluidTags.LAVA);

    private static <T extends Fluid> T register(String name, T fluid, TagKey<Fluid> tag) {
        Holder.Reference<Fluid> holder = Registry.registerForHolder(BuiltInRegistries.FLUID, Identifier.withDefaultNamespace(name), fluid);
        // Binds the tag at registration; in Minecraft fluid tags come later from data-pack tag
        // files.
        if (tag != null) holder.addTag(tag);
        return fluid;
    }

    private Fluids() {}
}
