// Stand-in for Minecraft's chunk source of a level.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.BlockGetter;

public abstract class ChunkSource implements LightChunkGetter, AutoCloseable {
    public abstract LevelChunk getChunkNow(int x, int z);

    public boolean hasChunk(int x, int z) { return getChunkNow(x, z) != null; }

    @Override
    public BlockGetter getChunkForLighting(int x, int z) { return getChunkNow(x, z); }

    public void onSectionEmptinessChanged(int x, int y, int z, boolean empty) {
    }

    @Override
    public void close() {
    }
}
