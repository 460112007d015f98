// Stand-in for Minecraft's structure placement rule.
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

public abstract class StructurePlacement {
    private final int salt;

    protected StructurePlacement(int salt) { this.salt = salt; }

    public int salt() { return salt; }

    /** Whether the placement puts a start of its structure set in the chunk. */
    public abstract boolean isStructureChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ);

    /** Where a locate points for a start in the chunk: its middle. */
    public net.minecraft.core.BlockPos getLocatePos(ChunkPos chunk) { return chunk.getMiddleBlockPosition(0); }
}
