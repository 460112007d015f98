// Stand-in for Minecraft's enchantment: a description, a max level and its effect components.
package net.minecraft.world.item.enchantment;

import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;

public record Enchantment(Component description, int maxLevel, Map<DataComponentType<?>, Object> effects) {
    public Enchantment {
        effects = Map.copyOf(effects);
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public boolean has(DataComponentType<?> type) {
        return effects.containsKey(type);
    }
}
