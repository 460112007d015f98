// Stand-in for Minecraft's chunk holder (the loaded chunk at one position).
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;

public class ChunkHolder {
    private final ChunkPos pos;
    private final LevelChunk chunk;

    public ChunkHolder(ChunkPos pos, LevelChunk chunk) {
        this.pos = pos;
        this.chunk = chunk;
    }

    public ChunkPos getPos() { return pos; }

    public ChunkAccess getLatestChunk() { return chunk; }
}
