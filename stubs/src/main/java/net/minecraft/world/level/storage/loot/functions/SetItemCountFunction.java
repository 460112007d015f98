// Stand-in for Minecraft's set_count loot function: the stack's count drawn from a number provider.
package net.minecraft.world.level.storage.loot.functions;

import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.world.item.ItemStack;

public record SetItemCountFunction(IntProvider count) implements LootItemFunction {
    public static LootItemFunction.Builder setCount(IntProvider count) {
        return () -> new SetItemCountFunction(count);
    }

    @Override
    public ItemStack apply(ItemStack stack, RandomSource random) {
        stack.setCount(count.sample(random));
        return stack;
    }
}
