/*
 * Shows one player's three-slot pocket container, held in PocketData, above that player's main
 * inventory and hotbar. On the server, open builds the menu over the stored container. On the
 * client, the constructor uses an empty container that the server's menu fills. register must run
 * first, since every constructor passes TYPE to super.
 */
package com.symetec.crystalbound.power;

import com.symetec.crystalbound.Crystalbound;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** The Pocket power's menu: the owner's three kept slots over PocketData, above the player's inventory. */
public final class PocketMenu extends AbstractContainerMenu {
    /**
     * Stays null until register runs.
     */
    public static MenuType<PocketMenu> TYPE;
    private static final int SIZE = 3;

    private final Container pocket;

    public static void register() {
        TYPE = Registry.register(BuiltInRegistries.MENU, Crystalbound.id("pocket"),
                new MenuType<>(PocketMenu::new, FeatureFlags.VANILLA_SET));
    }

    public static void open(ServerPlayer player) {
        // Opens nothing when PocketData denies access.
        if (!PocketData.accessible(player)) return;
        SimpleContainer pocket = PocketData.get(player.level().getServer()).inventory(player.getUUID());
        player.openMenu(new SimpleMenuProvider((id, inventory, p) -> new PocketMenu(id, inventory, pocket),
                Component.translatable("screen.crystalbound.pocket")));
    }

    /** Client side: the slots are filled from the server's menu. */
    public PocketMenu(int id, Inventory inventory) {
        this(id, inventory, new SimpleContainer(SIZE));
    }

    private PocketMenu(int id, Inventory inventory, Container pocket) {
        super(TYPE, id);
        this.pocket = pocket;
        // Menu slots 0 to 2 are the pocket, at x 62, 80 and 98.
        for (int i = 0; i < SIZE; i++) addSlot(new Slot(pocket, i, 62 + i * 18, 35));
        // Menu slots 3 to 29 map to inventory indices 9 to 35; for example r=1, c=2 gives index 20
        // at (44, 102).
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++) addSlot(new Slot(inventory, c + r * 9 + 9, 8 + c * 18, 84 + r * 18));
        // Menu slots 30 to 38 are the hotbar, inventory indices 0 to 8.
        for (int c = 0; c < 9; c++) addSlot(new Slot(inventory, c, 8 + c * 18, 142));
    }

    @Override
    public boolean stillValid(Player player) {
        // The client always answers true; the server checks access again, so losing access makes
        // the menu invalid.
        return !(player instanceof ServerPlayer serverPlayer) || PocketData.accessible(serverPlayer);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        // A pocket item goes to the player slots, filling from the hotbar end; a player item goes
        // into the pocket.
        boolean moved = index < SIZE
                ? moveItemStackTo(stack, SIZE, slots.size(), true)
                : moveItemStackTo(stack, 0, SIZE, false);
        // Returning empty tells the caller that nothing moved, so it stops repeating the move.
        if (!moved) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return original;
    }
}
