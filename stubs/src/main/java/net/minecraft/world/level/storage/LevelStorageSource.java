// Stand-in for Minecraft's world save folder source and its access handle.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LevelStorageSource {
    private static final Logger LOGGER = LoggerFactory.getLogger(LevelStorageSource.class);
    private final Path baseDir;

    public LevelStorageSource(Path baseDir) { this.baseDir = baseDir; }

    public LevelStorageAccess createAccess(String levelId) { return new LevelStorageAccess(baseDir.resolve(levelId)); }

    public class LevelStorageAccess implements AutoCloseable {
        private final Path levelDirectory;

        LevelStorageAccess(Path levelDirectory) { this.levelDirectory = levelDirectory; }

        public Path getLevelPath(LevelResource resource) { return levelDirectory.resolve(resource.id()).normalize(); }

        public void saveLevelData(CompoundTag data) {
            Path file = getLevelPath(LevelResource.LEVEL_DATA_FILE);
            try {
                Files.createDirectories(levelDirectory);
                CompoundTag root = new CompoundTag();
                root.put("Data", data);
                // Writes in place; Minecraft writes via a temporary file, backing up to
                // level.dat_old.
                NbtIo.writeCompressed(root, file);
            } catch (IOException e) {
                LOGGER.error("Failed to save level {}", file, e);
            }
        }

        /**
         * No folder lock here, unlike Minecraft's access.
         */
        @Override
        public void close() {
        }
    }
}
