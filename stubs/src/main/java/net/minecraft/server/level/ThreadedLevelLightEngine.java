// Stand-in for Minecraft's server light engine (no light propagation; updates finish at once).
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.lighting.LevelLightEngine;

/**
 * Lights chunks at once, unlike Minecraft, which queues light work asynchronously.
 */
public class ThreadedLevelLightEngine extends LevelLightEngine {
    public ThreadedLevelLightEngine(LightChunkGetter chunks, boolean skyLight) { super(chunks, true, skyLight); }

    public CompletableFuture<ChunkAccess> lightChunk(ChunkAccess chunk, boolean lighted) {
        if (!lighted) propagateLightSources(chunk.getPos());
        return CompletableFuture.completedFuture(chunk);
    }

    public void tryScheduleUpdate() {
    }
}
