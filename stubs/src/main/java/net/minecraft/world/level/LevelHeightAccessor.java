// Stand-in for Minecraft's vertical bounds of a level.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelHeightAccessor {
    int getHeight();
    int getMinY();

    default int getMaxY() { return getMinY() + getHeight() - 1; }
    default boolean isOutsideBuildHeight(BlockPos pos) { return isOutsideBuildHeight(pos.getY()); }
    default boolean isOutsideBuildHeight(int y) { return y < getMinY() || y > getMaxY(); }
    default boolean isInsideBuildHeight(int y) { return !isOutsideBuildHeight(y); }
    default boolean isInsideBuildHeight(BlockPos pos) { return !isOutsideBuildHeight(pos); }
    default int getSectionsCount() { return getMaxSectionY() - getMinSectionY() + 1; }
    default int getMinSectionY() { return getMinY() >> 4; }
    default int getMaxSectionY() { return getMaxY() >> 4; }

    static LevelHeightAccessor create(int minY, int height) {
        return new LevelHeightAccessor() {
            @Override public int getHeight() { return height; }
            @Override public int getMinY() { return minY; }
        };
    }
}
