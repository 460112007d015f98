// Stand-in for Minecraft's single-item loot entry.
package net.minecraft.world.level.storage.loot.entries;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;

public class LootItem extends LootPoolEntryContainer {
    private final ItemLike item;
    private final List<LootItemFunction> functions;

    public LootItem(ItemLike item) { this(item, List.of()); }

    LootItem(ItemLike item, List<LootItemFunction> functions) {
        this.item = item;
        this.functions = List.copyOf(functions);
    }

    public static Builder lootTableItem(ItemLike item) { return new Builder(item); }

    public ItemLike item() { return item; }

    @Override
    public void createItemStack(Consumer<ItemStack> output, RandomSource random) {
        ItemStack stack = new ItemStack(item);
        for (LootItemFunction function : functions) stack = function.apply(stack, random);
        output.accept(stack);
    }

    public static class Builder extends LootPoolEntryContainer.Builder<Builder> {
        private final ItemLike item;
        private final List<LootItemFunction> functions = new ArrayList<>();

        Builder(ItemLike item) { this.item = item; }

        public Builder apply(LootItemFunction.Builder function) {
            functions.add(function.build());
            return this;
        }

        @Override
        public LootPoolEntryContainer build() { return new LootItem(item, functions); }
    }
}
