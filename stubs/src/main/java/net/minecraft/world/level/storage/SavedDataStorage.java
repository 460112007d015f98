// Stand-in for Minecraft's per-level saved data storage: data kept in memory, written to <data folder>/<namespace>/<path>.dat on save.
package net.minecraft.world.level.storage;

import com.mojang.serialization.DynamicOps;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SavedDataStorage {
    private static final Logger LOGGER = LoggerFactory.getLogger(SavedDataStorage.class);
    private final Map<SavedDataType<?>, Optional<SavedData>> cache = new HashMap<>();
    private final Path dataFolder;
    private final HolderLookup.Provider registries;

    public SavedDataStorage(Path dataFolder, HolderLookup.Provider registries) {
        this.dataFolder = dataFolder;
        this.registries = registries;
    }

    private DynamicOps<Tag> ops() {
        return registries == null ? NbtOps.INSTANCE : registries.createSerializationContext(NbtOps.INSTANCE);
    }

    private Path dataFile(SavedDataType<?> type) { return type.id().withSuffix(".dat").resolveAgainst(dataFolder); }

    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        T existing = get(type);
        if (existing != null) return existing;
        T created = type.constructor().get();
        set(type, created);
        return created;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedDataType<T> type) {
        Optional<SavedData> cached = cache.get(type);
        if (cached == null) {
            cached = Optional.ofNullable(dataFolder == null ? null : readSavedData(type));
            cache.put(type, cached);
        }
        return (T) cached.orElse(null);
    }

    public <T extends SavedData> void set(SavedDataType<T> type, T data) {
        cache.put(type, Optional.of(data));
        data.setDirty();
    }

    private <T extends SavedData> T readSavedData(SavedDataType<T> type) {
        Path file = dataFile(type);
        if (!Files.exists(file)) return null;
        try {
            CompoundTag tag = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
            Tag data = tag.get("data");
            // Parses the data as stored, without the type's data-fix update that Minecraft applies
            // to older saves before parsing.
            return data == null ? null : type.codec().parse(ops(), data).getOrThrow();
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Error loading saved data: {}", type, e);
            return null;
        }
    }

    private <T extends SavedData> CompoundTag encode(SavedDataType<T> type, SavedData data) {
        @SuppressWarnings("unchecked")
        Tag encoded = type.codec().encodeStart(ops(), (T) data).getOrThrow();
        CompoundTag tag = new CompoundTag();
        tag.put("data", encoded);
        NbtUtils.addCurrentDataVersion(tag);
        return tag;
    }

    private void tryWrite(SavedDataType<?> type, CompoundTag data) {
        Path file = dataFile(type);
        try {
            Files.createDirectories(file.getParent());
            NbtIo.writeCompressed(data, file);
        } catch (IOException e) {
            LOGGER.error("Could not save data to {}", file.getFileName(), e);
        }
    }

    public CompletableFuture<?> scheduleSave() {
        // Writes synchronously and returns a finished future; Minecraft encodes here but writes
        // the files on a background I/O thread.
        saveAndJoin();
        return CompletableFuture.completedFuture(null);
    }

    public void saveAndJoin() {
        cache.forEach((type, value) -> value.ifPresent(data -> {
            if (!data.isDirty()) return;
            if (dataFolder != null) tryWrite(type, encode(type, data));
            data.setDirty(false);
        }));
    }
}
