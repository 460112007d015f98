// Stand-in for Minecraft's copper item family: the weathering stages and their waxed forms.
package net.minecraft.world.item;

public record CopperItems(WeatheringCopperItems weathering, WeatheringCopperItems waxed) {
}
