// Stand-in for Minecraft's player inventory: 36 item slots, then feet/legs/chest/head/offhand from the player's equipment.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import java.util.List;
import java.util.function.Predicate;

public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public static final int SELECTION_SIZE = 9;
    public static final int SLOT_OFFHAND = 40;
    public static final int NOT_FOUND_INDEX = -1;
    private static final List<EquipmentSlot> EQUIPMENT_SLOTS =
        List.of(EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD, EquipmentSlot.OFFHAND);

    public final Player player;
    private final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    private int selected;
    private int timesChanged;

    public Inventory(Player player) { this.player = player; }

    public int getSelectedSlot() { return selected; }
    /** Each item's inventory tick, as the player's step runs it (the selected hotbar slot as the main hand). */
    public void tick() {
        for (int i = 0; i < items.size(); i++) {
            ItemStack stack = items.get(i);
            if (!stack.isEmpty()) stack.inventoryTick(player.level(), player, i == selected ? EquipmentSlot.MAINHAND : null);
        }
    }
    public void setSelectedSlot(int slot) { if (isHotbarSlot(slot)) selected = slot; }
    public static boolean isHotbarSlot(int slot) { return slot >= 0 && slot < SELECTION_SIZE; }
    public ItemStack getSelectedItem() { return items.get(selected); }
    public ItemStack setSelectedItem(ItemStack stack) { return items.set(selected, stack); }

    @Override public int getContainerSize() { return INVENTORY_SIZE + EQUIPMENT_SLOTS.size(); }
    @Override public boolean isEmpty() {
        for (ItemStack stack : items) if (!stack.isEmpty()) return false;
        for (EquipmentSlot slot : EQUIPMENT_SLOTS) if (!player.getItemBySlot(slot).isEmpty()) return false;
        return true;
    }
    @Override public ItemStack getItem(int slot) {
        if (slot < 0) return ItemStack.EMPTY;
        if (slot < INVENTORY_SIZE) return items.get(slot);
        int equipment = slot - INVENTORY_SIZE;
        return equipment < EQUIPMENT_SLOTS.size() ? player.getItemBySlot(EQUIPMENT_SLOTS.get(equipment)) : ItemStack.EMPTY;
    }
    @Override public void setItem(int slot, ItemStack stack) {
        if (slot < 0) return;
        if (slot < INVENTORY_SIZE) items.set(slot, stack);
        else if (slot - INVENTORY_SIZE < EQUIPMENT_SLOTS.size()) player.setItemSlot(EQUIPMENT_SLOTS.get(slot - INVENTORY_SIZE), stack);
    }
    @Override public ItemStack removeItem(int slot, int amount) {
        ItemStack stack = getItem(slot);
        return stack.isEmpty() ? ItemStack.EMPTY : stack.split(amount);
    }
    @Override public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = getItem(slot);
        setItem(slot, ItemStack.EMPTY);
        return stack;
    }
    public void removeItem(ItemStack stack) {
        for (int i = 0; i < getContainerSize(); i++) {
            if (getItem(i) == stack) { setItem(i, ItemStack.EMPTY); return; }
        }
    }
    @Override public void setChanged() { timesChanged++; }
    @Override public boolean stillValid(Player player) { return true; }
    @Override public void clearContent() {
        items.replaceAll(s -> ItemStack.EMPTY);
        for (EquipmentSlot slot : EQUIPMENT_SLOTS) player.setItemSlot(slot, ItemStack.EMPTY);
    }

    public int getFreeSlot() {
        for (int i = 0; i < items.size(); i++) if (items.get(i).isEmpty()) return i;
        return NOT_FOUND_INDEX;
    }
    public int findSlotMatchingItem(ItemStack stack) {
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isEmpty() && ItemStack.isSameItemSameComponents(stack, items.get(i))) return i;
        }
        return NOT_FOUND_INDEX;
    }
    public boolean contains(ItemStack stack) {
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack own = getItem(i);
            if (!own.isEmpty() && ItemStack.isSameItemSameComponents(own, stack)) return true;
        }
        return false;
    }
    public boolean contains(Predicate<ItemStack> predicate) {
        for (int i = 0; i < getContainerSize(); i++) if (predicate.test(getItem(i))) return true;
        return false;
    }

    /** Merges into matching stacks first, then free slots; the stack shrinks by what fits. */
    public boolean add(ItemStack stack) { return add(NOT_FOUND_INDEX, stack); }
    public boolean add(int slot, ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (slot >= 0) {
            if (!getItem(slot).isEmpty()) return false;
            setItem(slot, stack.copyAndClear());
            return true;
        }
        // Merging runs from slot 0 over the main slots only, while Minecraft tries the selected
        // hotbar slot and then the offhand first.
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            ItemStack own = items.get(i);
            if (!own.isEmpty() && ItemStack.isSameItemSameComponents(own, stack) && own.getCount() < own.getMaxStackSize()) {
                int moved = Math.min(stack.getCount(), own.getMaxStackSize() - own.getCount());
                own.grow(moved);
                stack.shrink(moved);
            }
        }
        while (!stack.isEmpty()) {
            int free = getFreeSlot();
            // A partial fit still returns false here, while Minecraft returns true whenever some
            // of the stack went in, and for a player with infinite materials empties the stack
            // when none fits.
            if (free < 0) return false;
            int moved = Math.min(stack.getCount(), stack.getMaxStackSize());
            items.set(free, stack.split(moved));
        }
        setChanged();
        return true;
    }
    public void placeItemBackInInventory(ItemStack stack) {
        add(stack);
        if (!stack.isEmpty()) player.drop(stack, false);
    }

    /**
     * craftSlots is ignored here, as is the stack the open menu is carrying, while Minecraft
     * counts or clears matching items in both as well.
     */
    public int clearOrCountMatchingItems(Predicate<ItemStack> predicate, boolean countOnly, int amount, Container craftSlots) {
        int counted = 0;
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack stack = getItem(i);
            if (stack.isEmpty() || !predicate.test(stack)) continue;
            int take = amount < 0 ? stack.getCount() : Math.min(amount - counted, stack.getCount());
            counted += take;
            if (!countOnly) {
                stack.shrink(take);
                if (stack.isEmpty()) setItem(i, ItemStack.EMPTY);
            }
            if (amount > 0 && counted >= amount) break;
        }
        return counted;
    }

    public Component getName() { return Component.translatable("container.inventory"); }

}
