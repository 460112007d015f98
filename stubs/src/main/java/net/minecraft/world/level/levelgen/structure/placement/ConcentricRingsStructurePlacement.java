// Stand-in for Minecraft's concentric rings structure placement (strongholds and the like).
package net.minecraft.world.level.levelgen.structure.placement;

public class ConcentricRingsStructurePlacement extends StructurePlacement {
    private final int distance;
    private final int spread;
    private final int count;

    public ConcentricRingsStructurePlacement(int distance, int spread, int count) {
        this.distance = distance;
        this.spread = spread;
        this.count = count;
    }

    public int distance() { return distance; }

    public int spread() { return spread; }

    public int count() { return count; }
}
