// Stand-in for Minecraft's quarter-section (4-block biome cell) coordinates.
package net.minecraft.core;

public final class QuartPos {
    public static final int BITS = 2, SIZE = 4, MASK = 3;
    private QuartPos() {}
    public static int fromBlock(int c) { return c >> BITS; }
    public static int toBlock(int c) { return c << BITS; }
    public static int quartLocal(int c) { return c & MASK; }
    public static int fromSection(int c) { return c << BITS; }
    public static int toSection(int c) { return c >> BITS; }
}
