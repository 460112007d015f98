// Stand-in for Minecraft's NBT helpers (data version stamp).
package net.minecraft.nbt;

import net.minecraft.SharedConstants;

public final class NbtUtils {
    private NbtUtils() {}

    public static int getDataVersion(CompoundTag tag) { return getDataVersion(tag, -1); }
    public static int getDataVersion(CompoundTag tag, int fallback) { return tag.getIntOr("DataVersion", fallback); }
    public static CompoundTag addDataVersion(CompoundTag tag, int version) { tag.putInt("DataVersion", version); return tag; }
    public static CompoundTag addCurrentDataVersion(CompoundTag tag) {
        return addDataVersion(tag, SharedConstants.getCurrentVersion().dataVersion().version());
    }
}
