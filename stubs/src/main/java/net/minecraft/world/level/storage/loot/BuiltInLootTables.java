// Stand-in for Minecraft's ids of the built-in loot tables.
package net.minecraft.world.level.storage.loot;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * This stub holds one key, while Minecraft defines many more.
 */
public final class BuiltInLootTables {
    public static final ResourceKey<LootTable> ANCIENT_CITY = ResourceKey.create(Registries.LOOT_TABLE,
            Identifier.withDefaultNamespace("chests/ancient_city"));

    private BuiltInLootTables() {
    }
}
