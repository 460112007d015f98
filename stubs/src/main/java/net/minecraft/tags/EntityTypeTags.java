// Stand-in for Minecraft's vanilla EntityTypeTags keys.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;

public final class EntityTypeTags {
    private EntityTypeTags() {}
    public static final TagKey<net.minecraft.world.entity.EntityType<?>> BURN_IN_DAYLIGHT = create("burn_in_daylight");
    public static final TagKey<net.minecraft.world.entity.EntityType<?>> UNDEAD = create("undead");
    public static final TagKey<net.minecraft.world.entity.EntityType<?>> ARTHROPOD = create("arthropod");

    private static TagKey<net.minecraft.world.entity.EntityType<?>> create(String name) { return TagKey.create(Registries.ENTITY_TYPE, Identifier.withDefaultNamespace(name)); }
}
