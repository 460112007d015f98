// Stand-in for Minecraft's main world data (level.dat contents).
package net.minecraft.world.level.storage;

import com.mojang.serialization.Dynamic;
import com.mojang.serialization.Lifecycle;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.LevelSettings;

public class PrimaryLevelData {
    private final LevelSettings settings;
    private final SpecialWorldProperty specialWorldProperty;
    private final Lifecycle worldGenSettingsLifecycle;

    public PrimaryLevelData(LevelSettings settings, SpecialWorldProperty specialWorldProperty, Lifecycle lifecycle) {
        this.settings = settings;
        this.specialWorldProperty = specialWorldProperty;
        this.worldGenSettingsLifecycle = lifecycle;
    }

    public static <T> PrimaryLevelData parse(Dynamic<T> input, LevelSettings settings, SpecialWorldProperty property, Lifecycle lifecycle) {
        return new PrimaryLevelData(settings, property, lifecycle);
    }

    public CompoundTag createTag(UUID singlePlayer) {
        return new CompoundTag();
    }

    public enum SpecialWorldProperty {
        NONE, FLAT, DEBUG
    }
}
