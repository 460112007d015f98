// Stand-in for Minecraft's loot table (a list of pools).
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

public class LootTable {
    public static final LootTable EMPTY = new LootTable(List.of());
    private final List<LootPool> pools;

    LootTable(List<LootPool> pools) { this.pools = List.copyOf(pools); }

    public static Builder lootTable() { return new Builder(); }

    public List<LootPool> pools() { return pools; }

    public List<ItemStack> getRandomItems(RandomSource random) {
        List<ItemStack> items = new ArrayList<>();
        // Stacks are kept as the entries produce them and are never split to their max stack size,
        // unlike Minecraft's loot table.
        for (LootPool pool : pools) pool.addRandomItems(items::add, random);
        return items;
    }

    public static class Builder {
        private final List<LootPool> pools = new ArrayList<>();

        public Builder withPool(LootPool.Builder pool) {
            pools.add(pool.build());
            return this;
        }

        public Builder pool(LootPool pool) {
            pools.add(pool);
            return this;
        }

        public LootTable build() { return new LootTable(pools); }
    }
}
