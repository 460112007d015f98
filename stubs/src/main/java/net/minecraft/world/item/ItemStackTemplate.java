// Stand-in for Minecraft's immutable item stack description (item, count, components).
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.component.DataComponentType;

public record ItemStackTemplate(Holder<Item> typeHolder, int count, Map<DataComponentType<?>, Optional<Object>> components)
        implements ItemInstance {
    public ItemStackTemplate {
        components = Map.copyOf(components);
    }

    public ItemStackTemplate(Item item) {
        this(item, 1);
    }

    public ItemStackTemplate(Item item, int count) {
        this(BuiltInRegistries.ITEM.wrapAsHolder(item), count, Map.of());
    }

    public static ItemStackTemplate fromNonEmptyStack(ItemStack stack) {
        if (stack.isEmpty()) throw new IllegalArgumentException("Stack must not be empty");
        return new ItemStackTemplate(stack.typeHolder(), stack.getCount(), new HashMap<>(stack.componentPatch()));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        Optional<Object> value = components.get(type);
        if (value != null) return (T) value.orElse(null);
        return (T) typeHolder.value().defaultComponent(type);
    }

    public ItemStack create() {
        ItemStack stack = new ItemStack(typeHolder.value(), count);
        stack.applyPatch(components);
        return stack;
    }
}
