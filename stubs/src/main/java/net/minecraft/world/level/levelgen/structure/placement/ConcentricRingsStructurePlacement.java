// Stand-in for Minecraft's concentric rings structure placement (strongholds and the like).
package net.minecraft.world.level.levelgen.structure.placement;

import java.util.List;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

public class ConcentricRingsStructurePlacement extends StructurePlacement {
    private final int distance;
    private final int spread;
    private final int count;

    public ConcentricRingsStructurePlacement(int salt, int distance, int spread, int count) {
        super(salt);
        this.distance = distance;
        this.spread = spread;
        this.count = count;
    }

    public int distance() { return distance; }

    public int spread() { return spread; }

    public int count() { return count; }

    /** A chunk of the ring positions that the state planned. */
    @Override
    public boolean isStructureChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        List<ChunkPos> positions = state.getRingPositionsFor(this);
        return positions != null && positions.contains(new ChunkPos(chunkX, chunkZ));
    }
}
