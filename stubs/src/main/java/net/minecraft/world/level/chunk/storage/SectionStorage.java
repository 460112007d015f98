// Stand-in for Minecraft's section storage (per-chunk section data such as points of interest, written to region storage on flush).
package net.minecraft.world.level.chunk.storage;

import com.mojang.serialization.Dynamic;
import com.mojang.serialization.DynamicOps;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.world.level.ChunkPos;

public class SectionStorage<R> implements AutoCloseable {
    private final SimpleRegionStorage simpleRegionStorage;
    private final LongLinkedOpenHashSet dirtyChunks = new LongLinkedOpenHashSet();
    private final LongSet loadedChunks = new LongOpenHashSet();

    public SectionStorage(SimpleRegionStorage simpleRegionStorage) { this.simpleRegionStorage = simpleRegionStorage; }

    public void flushAll() {
        for (long key : dirtyChunks) {
            ChunkPos pos = ChunkPos.unpack(key);
            if (writeChunk(pos, NbtOps.INSTANCE).getValue() instanceof CompoundTag tag) simpleRegionStorage.write(pos, tag);
        }
        dirtyChunks.clear();
    }

    private <T> Dynamic<T> writeChunk(ChunkPos pos, DynamicOps<T> ops) {
        return new Dynamic<>(ops, ops.emptyMap());
    }

    @Override
    public void close() {
        flushAll();
    }
}
