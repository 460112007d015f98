// Stand-in for Minecraft's built-in (code-registered) registries.
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedMappedRegistry;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.WritableRegistry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class BuiltInRegistries {
    private BuiltInRegistries() {}

    public static final ResourceKey<Registry<Registry<?>>> ROOT_REGISTRY_NAME = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("root"));
    public static final WritableRegistry<Registry<?>> REGISTRY = new MappedRegistry<>(ROOT_REGISTRY_NAME);

    private static <T> Registry<T> simple(ResourceKey<Registry<T>> key) { return add(new MappedRegistry<>(key)); }
    private static <T> DefaultedRegistry<T> defaulted(ResourceKey<Registry<T>> key, String def) { return add(new DefaultedMappedRegistry<>(def, key)); }
    private static <T, R extends Registry<T>> R add(R registry) {
        REGISTRY.register(ResourceKey.create(ROOT_REGISTRY_NAME, registry.key().identifier()), registry);
        return registry;
    }

    public static final DefaultedRegistry<net.minecraft.world.entity.EntityType<?>> ENTITY_TYPE = defaulted(Registries.ENTITY_TYPE, "pig");
    public static final Registry<net.minecraft.world.level.gamerules.GameRule<?>> GAME_RULE = simple(Registries.GAME_RULE);
    public static final DefaultedRegistry<net.minecraft.world.level.block.Block> BLOCK = defaulted(Registries.BLOCK, "air");
    public static final DefaultedRegistry<net.minecraft.world.item.Item> ITEM = defaulted(Registries.ITEM, "air");
    public static final Registry<net.minecraft.world.effect.MobEffect> MOB_EFFECT = simple(Registries.MOB_EFFECT);
    public static final Registry<net.minecraft.world.entity.ai.attributes.Attribute> ATTRIBUTE = simple(Registries.ATTRIBUTE);
    public static final Registry<net.minecraft.sounds.SoundEvent> SOUND_EVENT = simple(Registries.SOUND_EVENT);
    public static final Registry<net.minecraft.core.particles.ParticleType<?>> PARTICLE_TYPE = simple(Registries.PARTICLE_TYPE);
    public static final Registry<net.minecraft.core.component.DataComponentType<?>> DATA_COMPONENT_TYPE = simple(Registries.DATA_COMPONENT_TYPE);
    public static final Registry<net.minecraft.world.item.crafting.RecipeSerializer<?>> RECIPE_SERIALIZER = simple(Registries.RECIPE_SERIALIZER);
    public static final Registry<net.minecraft.world.level.levelgen.structure.StructureType<?>> STRUCTURE_TYPE = simple(Registries.STRUCTURE_TYPE);
    public static final Registry<net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType> STRUCTURE_PIECE = simple(Registries.STRUCTURE_PIECE);
    public static final Registry<net.minecraft.server.level.TicketType> TICKET_TYPE = simple(Registries.TICKET_TYPE);
    public static final Registry<net.minecraft.world.item.CreativeModeTab> CREATIVE_MODE_TAB = simple(Registries.CREATIVE_MODE_TAB);
    public static final Registry<net.minecraft.world.inventory.MenuType<?>> MENU = simple(Registries.MENU);
    public static final DefaultedRegistry<net.minecraft.world.level.material.Fluid> FLUID = defaulted(Registries.FLUID, "empty");

    /** Loads the vanilla content classes so that their entries are in the registries (the game's bootstrap does this). */
    public static void bootStrap() {
        // This only forces these classes to load and skips any that are absent. Unlike Minecraft's
        // bootStrap, it neither freezes nor validates the registries afterward, so they stay open
        // for new entries.
        for (String name : new String[] {
            "net.minecraft.sounds.SoundEvents", "net.minecraft.core.particles.ParticleTypes", "net.minecraft.core.component.DataComponents",
            "net.minecraft.world.entity.ai.attributes.Attributes", "net.minecraft.world.effect.MobEffects",
            "net.minecraft.world.level.block.Blocks", "net.minecraft.world.level.material.Fluids", "net.minecraft.world.item.Items",
            "net.minecraft.world.entity.EntityType", "net.minecraft.world.entity.EntityTypes", "net.minecraft.world.inventory.MenuType" }) {
            try {
                Class.forName(name, true, BuiltInRegistries.class.getClassLoader());
            } catch (ClassNotFoundException ignored) {
                // not part of this stand-in
            }
        }
    }
}
