// Stand-in for Minecraft's simple region storage (chunk tags kept in memory).
package net.minecraft.world.level.chunk.storage;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;

public class SimpleRegionStorage implements AutoCloseable {
    private final RegionStorageInfo info;
    private final Map<ChunkPos, CompoundTag> stored = new HashMap<>();

    public SimpleRegionStorage(RegionStorageInfo info) { this.info = info; }

    public CompletableFuture<Optional<CompoundTag>> read(ChunkPos pos) {
        CompoundTag tag = stored.get(pos);
        return CompletableFuture.completedFuture(Optional.ofNullable(tag == null ? null : tag.copy()));
    }

    public CompletableFuture<Void> write(ChunkPos pos, CompoundTag tag) {
        if (tag == null) stored.remove(pos); else stored.put(pos, tag.copy());
        return CompletableFuture.completedFuture(null);
    }

    /**
     * The flush flag is ignored; Minecraft's storage pushes pending writes to disk.
     */
    public CompletableFuture<Void> synchronize(boolean flush) { return CompletableFuture.completedFuture(null); }

    @Override
    public void close() {
    }
}
