// Stand-in for Minecraft's base of menus with a crafting grid.
package net.minecraft.world.inventory;

import java.util.List;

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
