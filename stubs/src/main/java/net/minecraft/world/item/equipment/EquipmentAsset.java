// Stand-in for Minecraft's equipment asset marker type.
package net.minecraft.world.item.equipment;

public interface EquipmentAsset {
}
