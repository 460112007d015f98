// Stand-in for Minecraft's creative inventory screen (over the player's inventory menu).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;

public class CreativeModeInventoryScreen extends AbstractContainerScreen<AbstractContainerMenu> {
    public CreativeModeInventoryScreen(LocalPlayer player) {
        // Uses the player's inventory menu, whereas the game builds its own item picker menu.
        super(player.inventoryMenu, player.getInventory(), Component.translatable("itemGroup.search"), 195, 136);
    }

    @Override
    protected void slotClicked(Slot slot, int slotId, int button, ContainerInput input) {
        super.slotClicked(slot, slotId, button, input);
    }

    @Override
    public void removed() {
        super.removed();
    }
}
