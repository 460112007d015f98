// Stand-in for Minecraft's point-of-interest storage (minimal; created by the worldgen helper, owned by entity).
package net.minecraft.world.entity.ai.village.poi;

import net.minecraft.world.level.chunk.storage.SectionStorage;
import net.minecraft.world.level.chunk.storage.SimpleRegionStorage;

public class PoiManager extends SectionStorage<Object> {
    public PoiManager(SimpleRegionStorage storage) { super(storage); }
}
