// Stand-in for Minecraft's item model resolver.
package net.minecraft.client.renderer.item;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public class ItemModelResolver {
    /**
     * Only stores the stack, unlike Minecraft, which resolves the item's model into the render
     * state.
     */
    public void updateForLiving(ItemStackRenderState state, ItemStack stack, LivingEntity entity) {
        state.setStack(stack);
    }

    /**
     * Only stores the stack, unlike Minecraft, which resolves the model into the state.
     */
    public void updateForTopItem(ItemStackRenderState state, ItemStack stack) { state.setStack(stack); }
}
