// Stand-in for Minecraft's player data storage (playerdata/<uuid>.dat in the world folder).
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.player.Player;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlayerDataStorage {
    private static final Logger LOGGER = LoggerFactory.getLogger(PlayerDataStorage.class);
    private final Path playerDir;

    public PlayerDataStorage(Path playerDir) { this.playerDir = playerDir; }

    public Path getPlayerDir() { return playerDir; }

    public void save(Player player) {
        try {
            TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, player.registryAccess());
            player.saveWithoutId(output);
            CompoundTag tag = output.buildResult();
            Files.createDirectories(playerDir);
            // Writes in place; Minecraft writes via a temporary file, backing up to
            // <uuid>.dat_old.
            NbtIo.writeCompressed(tag, playerDir.resolve(player.getStringUUID() + ".dat"));
        } catch (Exception e) {
            LOGGER.warn("Failed to save player data for {}", player.getName().getString());
        }
    }

    public Optional<CompoundTag> load(String uuid) {
        Path file = playerDir.resolve(uuid + ".dat");
        if (!Files.exists(file)) return Optional.empty();
        try {
            // No data fixing or fallback to the backup, unlike Minecraft.
            return Optional.of(NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()));
        } catch (IOException e) {
            return Optional.empty();
        }
    }
}
