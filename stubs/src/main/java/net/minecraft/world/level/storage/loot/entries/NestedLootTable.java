// Stand-in for Minecraft's loot entry that rolls another loot table.
package net.minecraft.world.level.storage.loot.entries;

import java.util.function.Consumer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootTable;

public class NestedLootTable extends LootPoolEntryContainer {
    private final LootTable table;

    NestedLootTable(LootTable table) { this.table = table; }

    public static Builder inlineLootTable(LootTable table) { return new Builder(table); }

    @Override
    public void createItemStack(Consumer<ItemStack> output, RandomSource random) { table.getRandomItems(random).forEach(output); }

    public static class Builder extends LootPoolEntryContainer.Builder<Builder> {
        private final LootTable table;

        Builder(LootTable table) { this.table = table; }

        @Override
        public LootPoolEntryContainer build() { return new NestedLootTable(table); }
    }
}
