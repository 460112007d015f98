// Stand-in for Minecraft's per-player statistics, saved as JSON to a file.
package net.minecraft.stats;

import com.google.gson.Gson;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class ServerStatsCounter extends StatsCounter {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServerStatsCounter.class);
    private final Path file;

    /**
     * Starts empty, while Minecraft's counter reads an existing stats file; saving writes flat
     * name-value pairs, not Minecraft's stats grouped by type.
     */
    public ServerStatsCounter(Path file) { this.file = file; }

    public void save() {
        try {
            if (file.getParent() != null) Files.createDirectories(file.getParent());
            Files.writeString(file, new Gson().toJson(java.util.Map.of("stats", stats)));
        } catch (IOException e) {
            LOGGER.error("Couldn't save stats to {}", file, e);
        }
    }
}
