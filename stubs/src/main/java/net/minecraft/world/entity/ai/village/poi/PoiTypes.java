// Stand-in for Minecraft's point-of-interest types.
package net.minecraft.world.entity.ai.village.poi;

public final class PoiTypes {
    private PoiTypes() {}
}
