// Stand-in for Minecraft's vanilla BiomeTags keys.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;

public final class BiomeTags {
    private BiomeTags() {}
    public static final TagKey<net.minecraft.world.level.biome.Biome> IS_OCEAN = create("is_ocean");
    public static final TagKey<net.minecraft.world.level.biome.Biome> IS_FOREST = create("is_forest");
    public static final TagKey<net.minecraft.world.level.biome.Biome> IS_DEEP_OCEAN = create("is_deep_ocean");
    public static final TagKey<net.minecraft.world.level.biome.Biome> IS_RIVER = create("is_river");
    public static final TagKey<net.minecraft.world.level.biome.Biome> IS_NETHER = create("is_nether");
    public static final TagKey<net.minecraft.world.level.biome.Biome> IS_END = create("is_end");
    public static final TagKey<net.minecraft.world.level.biome.Biome> IS_OVERWORLD = create("is_overworld");

    private static TagKey<net.minecraft.world.level.biome.Biome> create(String name) { return TagKey.create(Registries.BIOME, Identifier.withDefaultNamespace(name)); }
}
