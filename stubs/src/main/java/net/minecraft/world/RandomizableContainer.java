// Stand-in for Minecraft's container filled from a loot table on first open.
package net.minecraft.world;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;

public interface RandomizableContainer extends Container {
    ResourceKey<LootTable> getLootTable();

    void setLootTable(ResourceKey<LootTable> lootTable);

    default long getLootTableSeed() {
        return 0L;
    }

    /**
     * The seed is ignored here, unlike Minecraft, which stores it.
     */
    default void setLootTableSeed(long seed) {
    }
}
