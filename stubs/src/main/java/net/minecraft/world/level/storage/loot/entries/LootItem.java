// Stand-in for Minecraft's single-item loot entry.
package net.minecraft.world.level.storage.loot.entries;

import java.util.function.Consumer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public class LootItem extends LootPoolEntryContainer {
    private final ItemLike item;

    public LootItem(ItemLike item) { this.item = item; }

    public static Builder lootTableItem(ItemLike item) { return new Builder(item); }

    public ItemLike item() { return item; }

    @Override
    public void createItemStack(Consumer<ItemStack> output, RandomSource random) { output.accept(new ItemStack(item)); }

    public static class Builder extends LootPoolEntryContainer.Builder<Builder> {
        private final ItemLike item;

        Builder(ItemLike item) { this.item = item; }

        @Override
        public LootPoolEntryContainer build() { return new LootItem(item); }
    }
}
