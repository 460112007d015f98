// Stand-in for Minecraft's FlintAndSteelItem.
package net.minecraft.world.item;

/**
 * Lights no fire, unlike Minecraft.
 */
public class FlintAndSteelItem extends Item {
    public FlintAndSteelItem(Properties properties) {
        super(properties);
    }
}
