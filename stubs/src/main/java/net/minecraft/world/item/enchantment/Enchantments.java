// Stand-in for Minecraft's enchantment keys.
package net.minecraft.world.item.enchantment;

import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Enchantments {
    public static final ResourceKey<Enchantment> PROTECTION = key("protection");
    public static final ResourceKey<Enchantment> SHARPNESS = key("sharpness");
    public static final ResourceKey<Enchantment> UNBREAKING = key("unbreaking");
    public static final ResourceKey<Enchantment> POWER = key("power");
    public static final ResourceKey<Enchantment> PUNCH = key("punch");
    public static final ResourceKey<Enchantment> FLAME = key("flame");
    public static final ResourceKey<Enchantment> INFINITY = key("infinity");
    public static final ResourceKey<Enchantment> MULTISHOT = key("multishot");
    public static final ResourceKey<Enchantment> QUICK_CHARGE = key("quick_charge");

    private Enchantments() {}

    /** Fills a data-driven enchantment registry with the enchantments named here (for the host's registry access). */
    public static void bootstrap(Registry<Enchantment> registry) {
        register(registry, PROTECTION, 4);
        register(registry, SHARPNESS, 5);
        register(registry, UNBREAKING, 3);
        register(registry, POWER, 5);
        register(registry, PUNCH, 2);
        register(registry, FLAME, 1);
        register(registry, INFINITY, 1);
        register(registry, MULTISHOT, 1);
        register(registry, QUICK_CHARGE, 3);
    }

    private static void register(Registry<Enchantment> registry, ResourceKey<Enchantment> key, int maxLevel) {
        // Each enchantment gets an empty effect map, so EnchantmentHelper.has finds no effect on
        // any of them here, unlike Minecraft, whose enchantments carry their full definitions and
        // effects.
        Registry.register(registry, key, new Enchantment(
                Component.translatable(key.identifier().toLanguageKey("enchantment")), maxLevel, Map.of()));
    }

    private static ResourceKey<Enchantment> key(String name) {
        return ResourceKey.create(Registries.ENCHANTMENT, Identifier.withDefaultNamespace(name));
    }
}
