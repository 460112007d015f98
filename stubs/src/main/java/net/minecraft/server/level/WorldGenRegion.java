// Stand-in for Minecraft's world generation region (a window of chunks around one being generated).
package net.minecraft.server.level;

import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public abstract class WorldGenRegion implements WorldGenLevel {
    private final ServerLevel level;

    protected WorldGenRegion(ServerLevel level) { this.level = level; }

    public ServerLevel getLevel() { return level; }

    /**
     * Ignores status; Minecraft checks it.
     */
    public ChunkAccess getChunk(int x, int z, ChunkStatus status) { return level.getChunkSource().getChunkNow(x, z); }
}
