// Stand-in for Minecraft's spawner entry: the entity to spawn and its light rules.
package net.minecraft.world.level;

import java.util.Optional;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.InclusiveRange;

public record SpawnData(CompoundTag entityToSpawn, Optional<CustomSpawnRules> customSpawnRules, Optional<?> equipment) {
    public CompoundTag getEntityToSpawn() { return entityToSpawn; }

    public record CustomSpawnRules(InclusiveRange<Integer> blockLightLimit, InclusiveRange<Integer> skyLightLimit) {}
}
