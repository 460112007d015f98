// Stand-in for Minecraft's sky light engine.
package net.minecraft.world.level.lighting;

import net.minecraft.world.level.chunk.LightChunkGetter;

public final class SkyLightEngine extends LightEngine {
    public SkyLightEngine(LightChunkGetter chunkSource) { super(chunkSource); }
}
