// Stand-in for Minecraft's data version number (minimal; created by the core helper, owned by worldgen).
package net.minecraft.world.level.storage;

public record DataVersion(int version, String series) {
}
