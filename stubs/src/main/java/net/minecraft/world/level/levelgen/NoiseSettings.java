// Stand-in for Minecraft's noise settings (vertical range of a noise generator).
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.LevelHeightAccessor;

public record NoiseSettings(int minY, int height, int noiseSizeHorizontal, int noiseSizeVertical) {
    public NoiseSettings clampToHeightAccessor(LevelHeightAccessor accessor) {
        int min = Math.max(minY, accessor.getMinY());
        int max = Math.min(minY + height, accessor.getMinY() + accessor.getHeight());
        return new NoiseSettings(min, max - min, noiseSizeHorizontal, noiseSizeVertical);
    }
}
