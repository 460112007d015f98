// Stand-in for Minecraft's game version description.
package net.minecraft;

import net.minecraft.world.level.storage.DataVersion;

public record WorldVersion(String id, String name, DataVersion dataVersion) {
    public static final WorldVersion CURRENT = new WorldVersion(SharedConstants.VERSION_STRING, SharedConstants.VERSION_STRING,
        new DataVersion(SharedConstants.WORLD_VERSION, "main"));
}
