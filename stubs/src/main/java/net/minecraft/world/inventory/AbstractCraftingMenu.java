// Stand-in for Minecraft's base of menus with a crafting grid.
package net.minecraft.world.inventory;

import java.util.List;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;

import net.minecraft.world.entity.player.Player;

public abstract class AbstractCraftingMenu extends AbstractContainerMenu {
    private final int width;
    private final int height;
    protected final CraftingContainer craftSlots;
    protected final ResultContainer resultSlots = new ResultContainer();

    public AbstractCraftingMenu(MenuType<?> menuType, int containerId, int width, int height) {
        super(menuType, containerId);
        this.width = width;
        this.height = height;
        this.craftSlots = new TransientCraftingContainer(this, width, height);
    }

    protected Slot addResultSlot(Player player, int x, int y) {
        return addSlot(new ResultSlot(player, craftSlots, resultSlots, 0, x, y));
    }

    protected void addCraftingGridSlots(int left, int top) {
        for (int row = 0; row < height; row++)
            for (int col = 0; col < width; col++) addSlot(new Slot(craftSlots, col + row * width, left + col * 18, top + row * 18));
    }

    public abstract Player owner();

    /** Shows in the result slot what the server's recipes make of the grid. */
    @Override
    public void slotsChanged(Container container) {
        // Unlike Minecraft, this stub only sets the result and the slot's recipe: it sends no
        // updated result slot to the client and does not skip recipes the player has not unlocked
        // under limited crafting.
        if (container == craftSlots && owner() != null && owner().level() instanceof ServerLevel level && level.getServer() != null) {
            CraftingInput input = craftSlots.asCraftInput();
            Optional<RecipeHolder<CraftingRecipe>> found = level.getServer().getRecipeManager().getRecipeFor(RecipeType.CRAFTING, input, level);
            if (getResultSlot() instanceof ResultSlot result) result.setRecipe(found.map(RecipeHolder::value).orElse(null));
            resultSlots.setItem(0, found.map(holder -> holder.value().assemble(input)).orElse(ItemStack.EMPTY));
        }
        super.slotsChanged(container);
    }

    public abstract Slot getResultSlot();

    public abstract List<Slot> getInputGridSlots();

    public int getGridWidth() {
        return width;
    }

    public int getGridHeight() {
        return height;
    }

    public CraftingContainer getCraftSlots() {
        return craftSlots;
    }
}
