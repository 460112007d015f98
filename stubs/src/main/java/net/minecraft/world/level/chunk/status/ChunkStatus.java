// Stand-in for Minecraft's chunk generation status.
package net.minecraft.world.level.chunk.status;

public class ChunkStatus {
    /**
     * Fewer statuses than Minecraft's, which also has carvers, spawn and others.
     */
    public static final ChunkStatus EMPTY = new ChunkStatus("empty");
    public static final ChunkStatus STRUCTURE_STARTS = new ChunkStatus("structure_starts");
    public static final ChunkStatus STRUCTURE_REFERENCES = new ChunkStatus("structure_references");
    public static final ChunkStatus BIOMES = new ChunkStatus("biomes");
    public static final ChunkStatus NOISE = new ChunkStatus("noise");
    public static final ChunkStatus SURFACE = new ChunkStatus("surface");
    public static final ChunkStatus FEATURES = new ChunkStatus("features");
    public static final ChunkStatus LIGHT = new ChunkStatus("light");
    public static final ChunkStatus FULL = new ChunkStatus("full");

    private final String name;

    private ChunkStatus(String name) { this.name = name; }

    @Override
    public String toString() { return name; }
}
