// Stand-in for Minecraft's chunk map (loaded chunk holders and stored chunk tags of a level).
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.RegionStorageInfo;
import net.minecraft.world.level.chunk.storage.SimpleRegionStorage;

public class ChunkMap {
    private final ServerLevel level;
    private volatile Long2ObjectLinkedOpenHashMap<ChunkHolder> visibleChunkMap = new Long2ObjectLinkedOpenHashMap<>();
    private final SimpleRegionStorage storage;
    private int serverViewDistance = 10;

    public ChunkMap(ServerLevel level) {
        this.level = level;
        this.storage = new SimpleRegionStorage(new RegionStorageInfo("world", level.dimension(), "chunk"));
    }

    public ChunkHolder getUpdatingChunkIfPresent(long pos) { return visibleChunkMap.get(pos); }

    public ChunkHolder getVisibleChunkIfPresent(long pos) { return visibleChunkMap.get(pos); }

    void addHolder(ChunkHolder holder) { visibleChunkMap.put(holder.getPos().pack(), holder); }

    public CompletableFuture<Optional<CompoundTag>> read(ChunkPos pos) { return storage.read(pos); }

    public CompletableFuture<?> write(ChunkPos pos, CompoundTag tag) { return storage.write(pos, tag); }

    public List<ServerPlayer> getPlayers(ChunkPos pos, boolean onlyOnWatchDistanceEdge) {
        List<ServerPlayer> players = new ArrayList<>();
        for (ServerPlayer player : level.players()) {
            ChunkPos at = ChunkPos.containing(player.blockPosition());
            int distance = Math.max(Math.abs(at.x() - pos.x()), Math.abs(at.z() - pos.z()));
            if (onlyOnWatchDistanceEdge ? distance == serverViewDistance : distance <= serverViewDistance) players.add(player);
        }
        return players;
    }
}
