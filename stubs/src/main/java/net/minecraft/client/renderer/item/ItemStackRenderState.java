// Stand-in for Minecraft's item stack render state.
package net.minecraft.client.renderer.item;

import net.minecraft.world.item.ItemStack;

public class ItemStackRenderState {
    private ItemStack stack = ItemStack.EMPTY;

    public void clear() { stack = ItemStack.EMPTY; }

    public void setStack(ItemStack stack) { this.stack = stack == null ? ItemStack.EMPTY : stack; }

    public ItemStack stack() { return stack; }

    public boolean isEmpty() { return stack.isEmpty(); }
}
