// Stand-in for Minecraft's noise router (the density functions of a generator).
package net.minecraft.world.level.levelgen;

public record NoiseRouter(DensityFunction finalDensity) {
}
