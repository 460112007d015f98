// Stand-in for Minecraft's bundle contents component.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;

public final class BundleContents {
    public static final BundleContents EMPTY = new BundleContents(List.of());
    public static final int NO_SELECTED_ITEM_INDEX = -1;

    private final List<ItemStackTemplate> items;
    private final int selectedItem;

    public BundleContents(List<ItemStackTemplate> items) {
        this(items, NO_SELECTED_ITEM_INDEX);
    }

    private BundleContents(List<ItemStackTemplate> items, int selectedItem) {
        this.items = List.copyOf(items);
        this.selectedItem = selectedItem;
    }

    public Stream<ItemStack> itemCopies() {
        return items.stream().map(ItemStackTemplate::create);
    }

    public int size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public int getSelectedItemIndex() {
        return selectedItem;
    }

    public Mutable asMutable() {
        return new Mutable(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BundleContents other && items.equals(other.items) && selectedItem == other.selectedItem;
    }

    @Override
    public int hashCode() {
        return items.hashCode() * 31 + selectedItem;
    }

    public static class Mutable {
        private final List<ItemStackTemplate> items;
        private int selectedItem;

        public Mutable(BundleContents contents) {
            this.items = new ArrayList<>(contents.items);
            this.selectedItem = contents.selectedItem;
        }

        public Mutable clearItems() {
            items.clear();
            selectedItem = NO_SELECTED_ITEM_INDEX;
            return this;
        }

        public void toggleSelectedItem(int index) {
            selectedItem = selectedItem == index || index < 0 || index >= items.size() ? NO_SELECTED_ITEM_INDEX : index;
        }

        public BundleContents toImmutable() {
            return new BundleContents(items, selectedItem);
        }
    }
}
