// Stand-in for Minecraft's section storage (per-chunk section data such as points of interest, written to region storage on flush).
package net.minecraft.world.level.chunk.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.DynamicOps;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.world.level.ChunkPos;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SectionStorage<R> implements AutoCloseable {
    private static final Logger LOGGER = LoggerFactory.getLogger(SectionStorage.class);
    private final SimpleRegionStorage simpleRegionStorage;
    private final Codec<R> codec;
    private final Long2ObjectMap<R> storage = new Long2ObjectOpenHashMap<>();
    private final LongLinkedOpenHashSet dirtyChunks = new LongLinkedOpenHashSet();
    private final LongSet loadedChunks = new LongOpenHashSet();

    public SectionStorage(SimpleRegionStorage simpleRegionStorage, Codec<R> codec) {
        this.simpleRegionStorage = simpleRegionStorage;
        this.codec = codec;
    }

    public void flushAll() {
        for (long key : dirtyChunks) {
            ChunkPos pos = ChunkPos.unpack(key);
            if (writeChunk(pos, NbtOps.INSTANCE).getValue() instanceof CompoundTag tag) simpleRegionStorage.write(pos, tag);
        }
        dirtyChunks.clear();
    }

    /** The chunk's sections, each encoded by the codec (a failed encoding is logged and left out). */
    private <T> Dynamic<T> writeChunk(ChunkPos pos, DynamicOps<T> ops) {
        Map<T, T> sections = new LinkedHashMap<>();
        for (Long2ObjectMap.Entry<R> section : storage.long2ObjectEntrySet()) {
            long key = section.getLongKey();
            if (SectionPos.x(key) != pos.x() || SectionPos.z(key) != pos.z()) continue;
            codec.encodeStart(ops, section.getValue()).resultOrPartial(LOGGER::error)
                    .ifPresent(value -> sections.put(ops.createString(Integer.toString(SectionPos.y(key))), value));
        }
        // No DataVersion entry is written, unlike Minecraft, which stores one beside "Sections".
        return new Dynamic<>(ops, ops.createMap(Map.of(ops.createString("Sections"), ops.createMap(sections))));
    }

    @Override
    public void close() {
        flushAll();
    }
}
