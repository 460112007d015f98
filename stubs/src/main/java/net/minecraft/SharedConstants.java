// Stand-in for Minecraft's shared constants (the game version and its data version).
package net.minecraft;

public final class SharedConstants {
    public static final int WORLD_VERSION = 4671;
    public static final String VERSION_STRING = "26.1";
    public static final int TICKS_PER_SECOND = 20;

    private SharedConstants() {}

    public static WorldVersion getCurrentVersion() { return WorldVersion.CURRENT; }
}
