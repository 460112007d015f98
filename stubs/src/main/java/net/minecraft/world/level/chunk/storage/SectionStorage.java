// Stand-in for Minecraft's section storage (per-section data such as points of interest).
package net.minecraft.world.level.chunk.storage;

import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

public class SectionStorage<R> implements AutoCloseable {
    private final SimpleRegionStorage simpleRegionStorage;
    private final LongLinkedOpenHashSet dirtyChunks = new LongLinkedOpenHashSet();
    private final LongSet loadedChunks = new LongOpenHashSet();

    public SectionStorage(SimpleRegionStorage simpleRegionStorage) { this.simpleRegionStorage = simpleRegionStorage; }

    public void flushAll() {
        dirtyChunks.clear();
    }

    @Override
    public void close() {
    }
}
