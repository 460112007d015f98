// Stand-in for Minecraft's loot item function (changes a rolled stack).
package net.minecraft.world.level.storage.loot.functions;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

@FunctionalInterface
public interface LootItemFunction {
    ItemStack apply(ItemStack stack, RandomSource random);

    @FunctionalInterface
    interface Builder {
        LootItemFunction build();
    }
}
