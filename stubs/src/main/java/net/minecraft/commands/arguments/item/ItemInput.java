// Stand-in for Minecraft's parsed item of a command: an item, made into stacks.
package net.minecraft.commands.arguments.item;

import net.minecraft.core.Holder;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ItemInput {
    private final Holder<Item> item;

    public ItemInput(Holder<Item> item) { this.item = item; }

    /**
     * The count is never checked against the stack limit, unlike Minecraft.
     */
    public ItemStack createItemStack(int count, boolean allowOversizedStacks) { return new ItemStack(item, count); }
}
