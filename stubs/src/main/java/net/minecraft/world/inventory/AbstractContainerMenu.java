// Stand-in for Minecraft's container menu: slots, the carried stack and the click handling.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public static final int SLOT_CLICKED_OUTSIDE = -999;

    public final NonNullList<Slot> slots = NonNullList.create();
    private final NonNullList<ItemStack> lastSlots = NonNullList.create();
    public final int containerId;
    private final MenuType<?> menuType;
    private ItemStack carried = ItemStack.EMPTY;
    private int quickcraftStatus;
    private int stateId;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        lastSlots.add(ItemStack.EMPTY);
        return slot;
    }

    protected void addStandardInventorySlots(Container inventory, int left, int top) {
        addInventoryExtendedSlots(inventory, left, top);
        addInventoryHotbarSlots(inventory, left, top + 58);
    }

    protected void addInventoryHotbarSlots(Container inventory, int left, int top) {
        for (int i = 0; i < 9; i++) addSlot(new Slot(inventory, i, left + i * 18, top));
    }

    protected void addInventoryExtendedSlots(Container inventory, int left, int top) {
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col + (row + 1) * 9, left + col * 18, top + row * 18));
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public NonNullList<ItemStack> getItems() {
        NonNullList<ItemStack> items = NonNullList.create();
        for (Slot slot : slots) items.add(slot.getItem());
        return items;
    }

    public int getStateId() {
        return stateId;
    }

    public int incrementStateId() {
        stateId = stateId + 1 & 32767;
        return stateId;
    }

    /**
     * Only records copies of the slot stacks, unlike Minecraft, which also sends each changed slot
     * and the carried stack to the player's client.
     */
    public void broadcastChanges() {
        for (int i = 0; i < slots.size(); i++) lastSlots.set(i, slots.get(i).getItem().copy());
    }

    public void broadcastFullState() {
        broadcastChanges();
        incrementStateId();
    }

    public boolean clickMenuButton(Player player, int id) {
        return false;
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    public boolean isValidSlotIndex(int index) {
        return index == -1 || index == SLOT_CLICKED_OUTSIDE || index >= 0 && index < slots.size();
    }

    public void clicked(int slotIndex, int button, ContainerInput input, Player player) {
        doClick(slotIndex, button, input, player);
    }

    private void doClick(int slotIndex, int button, ContainerInput input, Player player) {
        Inventory inventory = player.getInventory();
        // Drag-splitting across slots is ignored entirely in this stub, unlike Minecraft, which
        // spreads the carried stack over the slots dragged across.
        if (input == ContainerInput.QUICK_CRAFT) {
            return;
        }
        if ((input == ContainerInput.PICKUP || input == ContainerInput.QUICK_MOVE) && (button == 0 || button == 1)) {
            if (slotIndex == SLOT_CLICKED_OUTSIDE) {
                if (!carried.isEmpty()) {
                    if (button == 0) {
                        player.drop(carried, true);
                        setCarried(ItemStack.EMPTY);
                    } else {
                        player.drop(carried.split(1), true);
                    }
                }
                return;
            }
            if (slotIndex < 0) return;
            Slot slot = slots.get(slotIndex);
            if (input == ContainerInput.QUICK_MOVE) {
                if (!slot.mayPickup(player)) return;
                ItemStack moved = quickMoveStack(player, slotIndex);
                while (!moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved)) {
                    moved = quickMoveStack(player, slotIndex);
                }
                return;
            }
            // Goes straight to the plain take and place rules, unlike Minecraft, which first lets
            // the clicked or carried item take over the click, as bundles do.
            ItemStack inSlot = slot.getItem();
            if (inSlot.isEmpty()) {
                if (!carried.isEmpty()) {
                    int amount = button == 0 ? carried.getCount() : 1;
                    setCarried(slot.safeInsert(carried, amount));
                }
            } else if (slot.mayPickup(player)) {
                if (carried.isEmpty()) {
                    int amount = button == 0 ? inSlot.getCount() : (inSlot.getCount() + 1) / 2;
                    setCarried(slot.safeTake(amount, Integer.MAX_VALUE, player));
                } else if (slot.mayPlace(carried)) {
                    if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
                        int amount = button == 0 ? carried.getCount() : 1;
                        setCarried(slot.safeInsert(carried, amount));
                    } else if (carried.getCount() <= slot.getMaxStackSize(carried)) {
                        ItemStack previous = inSlot;
                        slot.setByPlayer(carried);
                        setCarried(previous);
                    }
                } else if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
                    ItemStack taken = slot.safeTake(inSlot.getCount(), carried.getMaxStackSize() - carried.getCount(), player);
                    carried.grow(taken.getCount());
                }
            }
            slot.setChanged();
        } else if (input == ContainerInput.SWAP && (button >= 0 && button < 9 || button == 40)) {
            ItemStack source = inventory.getItem(button);
            Slot slot = slots.get(slotIndex);
            ItemStack target = slot.getItem();
            if (source.isEmpty() && target.isEmpty()) return;
            if (source.isEmpty()) {
                if (slot.mayPickup(player)) {
                    inventory.setItem(button, target);
                    slot.setByPlayer(ItemStack.EMPTY);
                    slot.onTake(player, target);
                }
            } else if (target.isEmpty()) {
                if (slot.mayPlace(source)) {
                    int max = slot.getMaxStackSize(source);
                    if (source.getCount() > max) slot.setByPlayer(source.split(max));
                    else {
                        inventory.setItem(button, ItemStack.EMPTY);
                        slot.setByPlayer(source);
                    }
                }
            } else if (slot.mayPickup(player) && slot.mayPlace(source) && source.getCount() <= slot.getMaxStackSize(source)) {
                // A hotbar stack larger than the slot allows is never swapped here, unlike
                // Minecraft, which puts part of it in the slot and returns the slot's old stack to
                // the inventory or drops it.
                slot.setByPlayer(source);
                inventory.setItem(button, target);
                slot.onTake(player, target);
            }
        } else if (input == ContainerInput.CLONE && player.hasInfiniteMaterials() && carried.isEmpty() && slotIndex >= 0) {
            Slot slot = slots.get(slotIndex);
            if (slot.hasItem()) setCarried(slot.safeClone(player));
        } else if (input == ContainerInput.THROW && carried.isEmpty() && slotIndex >= 0) {
            Slot slot = slots.get(slotIndex);
            int amount = button == 0 ? 1 : slot.getItem().getCount();
            if (!player.canDropItems()) return;
            ItemStack dropped = slot.safeTake(amount, Integer.MAX_VALUE, player);
            if (!dropped.isEmpty()) player.drop(dropped, true);
        } else if (input == ContainerInput.PICKUP_ALL && slotIndex >= 0 && !carried.isEmpty()) {
            // One forward pass taking from every matching slot, unlike Minecraft, which makes two
            // passes in a direction set by the button and leaves full stacks until the second
            // pass.
            for (Slot slot : slots) {
                if (carried.getCount() >= carried.getMaxStackSize()) break;
                if (slot.hasItem() && ItemStack.isSameItemSameComponents(slot.getItem(), carried) && canTakeItemForPickAll(carried, slot)) {
                    ItemStack taken = slot.safeTake(slot.getItem().getCount(), carried.getMaxStackSize() - carried.getCount(), player);
                    carried.grow(taken.getCount());
                }
            }
        }
    }

    public boolean canTakeItemForPickAll(ItemStack carried, Slot slot) {
        return true;
    }

    public void removed(Player player) {
        if (!carried.isEmpty()) {
            if (player.isAlive() && player.getInventory().add(carried)) {
                setCarried(ItemStack.EMPTY);
            } else {
                player.drop(carried, false);
                setCarried(ItemStack.EMPTY);
            }
        }
    }

    protected void clearContainer(Player player, Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.removeItemNoUpdate(i);
            if (!stack.isEmpty() && !player.getInventory().add(stack)) player.drop(stack, false);
        }
    }

    public void slotsChanged(Container container) {
        broadcastChanges();
    }

    public void setItem(int slot, int stateId, ItemStack stack) {
        getSlot(slot).set(stack);
        this.stateId = stateId;
    }

    public void initializeContents(int stateId, List<ItemStack> items, ItemStack carried) {
        for (int i = 0; i < items.size(); i++) getSlot(i).set(items.get(i));
        this.carried = carried;
        this.stateId = stateId;
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack carried) {
        this.carried = carried;
    }

    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean backwards) {
        boolean moved = false;
        List<Integer> order = new ArrayList<>();
        for (int i = start; i < end; i++) order.add(i);
        if (backwards) java.util.Collections.reverse(order);
        if (stack.isStackable()) {
            for (int i : order) {
                if (stack.isEmpty()) break;
                Slot slot = slots.get(i);
                ItemStack target = slot.getItem();
                if (!target.isEmpty() && ItemStack.isSameItemSameComponents(stack, target)) {
                    int max = slot.getMaxStackSize(target);
                    int total = target.getCount() + stack.getCount();
                    if (total <= max) {
                        stack.setCount(0);
                        target.setCount(total);
                        slot.setChanged();
                        moved = true;
                    } else if (target.getCount() < max) {
                        stack.shrink(max - target.getCount());
                        target.setCount(max);
                        slot.setChanged();
                        moved = true;
                    }
                }
            }
        }
        if (!stack.isEmpty()) {
            for (int i : order) {
                Slot slot = slots.get(i);
                if (slot.getItem().isEmpty() && slot.mayPlace(stack)) {
                    int max = slot.getMaxStackSize(stack);
                    slot.setByPlayer(stack.split(Math.min(stack.getCount(), max)));
                    slot.setChanged();
                    moved = true;
                    break;
                }
            }
        }
        return moved;
    }

    protected void resetQuickCraft() {
        quickcraftStatus = 0;
    }

    public boolean canDragTo(Slot slot) {
        return true;
    }
}
