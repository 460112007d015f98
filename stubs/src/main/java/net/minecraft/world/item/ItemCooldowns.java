// Stand-in for Minecraft's item cooldowns of a player (minimal; owned by the item helper).
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

public class ItemCooldowns {
    private final Map<Item, Integer> cooldowns = new HashMap<>();

    /**
     * Keyed by item, unlike Minecraft's cooldown groups.
     */
    public boolean isOnCooldown(ItemStack stack) { return cooldowns.getOrDefault(stack.getItem(), 0) > 0; }
    public void addCooldown(ItemStack stack, int ticks) { cooldowns.put(stack.getItem(), ticks); }
    public void removeCooldown(Item item) { cooldowns.remove(item); }
    public void tick() { cooldowns.replaceAll((item, ticks) -> ticks - 1); cooldowns.values().removeIf(t -> t <= 0); }
}
