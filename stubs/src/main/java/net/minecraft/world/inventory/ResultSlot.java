// Stand-in for Minecraft's crafting result slot.
package net.minecraft.world.inventory;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;

public class ResultSlot extends Slot {
    private final CraftingContainer craftSlots;
    private final Player player;
    private int removeCount;
    private CraftingRecipe recipe;

    public ResultSlot(Player player, CraftingContainer craftSlots, Container result, int slot, int x, int y) {
        super(result, slot, x, y);
        this.player = player;
        this.craftSlots = craftSlots;
    }

    /** The recipe whose result this slot now shows (its remaining items are left in the grid on take). */
    public void setRecipe(CraftingRecipe recipe) {
        this.recipe = recipe;
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        return false;
    }

    @Override
    public ItemStack remove(int amount) {
        if (hasItem()) removeCount += Math.min(amount, getItem().getCount());
        return super.remove(amount);
    }

    @Override
    protected void onQuickCraft(ItemStack stack, int amount) {
        removeCount += amount;
    }

    @Override
    protected void onSwapCraft(int amount) {
        removeCount += amount;
    }

    @Override
    protected void checkTakeAchievements(ItemStack stack) {
        // Unlike Minecraft, taking a result here does not award the used recipe to the player;
        // only onCraftedBy runs.
        if (removeCount > 0) stack.onCraftedBy(player, removeCount);
        removeCount = 0;
    }

    @Override
    public void onTake(Player player, ItemStack stack) {
        checkTakeAchievements(stack);
        CraftingInput input = craftSlots.asCraftInput();
        NonNullList<ItemStack> remaining = recipe != null ? recipe.getRemainingItems(input) : NonNullList.withSize(input.size(), ItemStack.EMPTY);
        int left = 0, top = 0;
        List<ItemStack> grid = craftSlots.getItems();
        outer:
        for (int y = 0; y < craftSlots.getHeight(); y++) {
            for (int x = 0; x < craftSlots.getWidth(); x++) {
                if (!grid.get(x + y * craftSlots.getWidth()).isEmpty()) {
                    top = y;
                    break outer;
                }
            }
        }
        left = craftSlots.getWidth();
        for (int y = 0; y < craftSlots.getHeight(); y++)
            for (int x = 0; x < craftSlots.getWidth(); x++)
                if (!grid.get(x + y * craftSlots.getWidth()).isEmpty()) left = Math.min(left, x);
        for (int y = 0; y < input.height(); y++) {
            for (int x = 0; x < input.width(); x++) {
                int slot = x + left + (y + top) * craftSlots.getWidth();
                ItemStack current = craftSlots.getItem(slot);
                ItemStack rest = remaining.get(x + y * input.width());
                if (!current.isEmpty()) {
                    craftSlots.removeItem(slot, 1);
                    current = craftSlots.getItem(slot);
                }
                if (!rest.isEmpty()) {
                    if (current.isEmpty()) craftSlots.setItem(slot, rest);
                    else if (ItemStack.isSameItemSameComponents(current, rest)) {
                        rest.grow(current.getCount());
                        craftSlots.setItem(slot, rest);
                    } else if (!player.getInventory().add(rest)) {
                        player.drop(rest, false);
                    }
                }
            }
        }
    }

    @Override
    public boolean isFake() {
        return true;
    }
}
