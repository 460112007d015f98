// Stand-in for Minecraft's point-of-interest storage: per section, the point-of-interest type at each position (none is recorded by the stand-in).
package net.minecraft.world.entity.ai.village.poi;

import com.mojang.serialization.Codec;
import java.util.Map;
import net.minecraft.world.level.chunk.storage.SectionStorage;
import net.minecraft.world.level.chunk.storage.SimpleRegionStorage;

public class PoiManager extends SectionStorage<Map<String, String>> {
    public PoiManager(SimpleRegionStorage storage) { super(storage, Codec.unboundedMap(Codec.STRING, Codec.STRING)); }
}
