// Stand-in for Minecraft's read-only view of an item with count and components.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;

public interface ItemInstance {
    Holder<Item> typeHolder();

    int count();

    <T> T get(DataComponentType<? extends T> type);

    default Item getItem() {
        return typeHolder().value();
    }

    default boolean is(Item item) {
        return getItem() == item;
    }
}
