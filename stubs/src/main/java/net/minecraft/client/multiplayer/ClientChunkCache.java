// Stand-in for Minecraft's client chunk cache: chunk views over the level's blocks, made when first asked for with load.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import java.util.HashMap;
import java.util.Map;

public class ClientChunkCache extends ChunkSource {
    private final ClientLevel level;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();

    public ClientChunkCache(ClientLevel level) { this.level = level; }

    @Override
    public ClientLevel getLevel() { return level; }

    @Override
    public LevelChunk getChunkNow(int x, int z) { return chunks.get(ChunkPos.pack(x, z)); }

    /**
     * With load set, a missing chunk is made and kept here; the game returns a shared empty chunk
     * instead.
     */
    public LevelChunk getChunk(int x, int z, ChunkStatus status, boolean load) {
        LevelChunk chunk = getChunkNow(x, z);
        if (chunk == null && load) {
            chunk = new LevelChunk(level, new ChunkPos(x, z));
            chunks.put(ChunkPos.pack(x, z), chunk);
        }
        return chunk;
    }
}
