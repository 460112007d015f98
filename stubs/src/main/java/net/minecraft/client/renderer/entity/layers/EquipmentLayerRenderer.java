// Stand-in for Minecraft's equipment layer renderer.
package net.minecraft.client.renderer.entity.layers;

/**
 * Empty here; Minecraft's class draws equipment layers.
 */
public class EquipmentLayerRenderer {
}
