// Stand-in for Minecraft's copper item in its four weathering stages.
package net.minecraft.world.item;

public record WeatheringCopperItems(Item unaffected, Item exposed, Item weathered, Item oxidized) {
}
