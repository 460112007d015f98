// Stand-in for Minecraft's block light engine.
package net.minecraft.world.level.lighting;

import net.minecraft.world.level.chunk.LightChunkGetter;

public final class BlockLightEngine extends LightEngine {
    public BlockLightEngine(LightChunkGetter chunkSource) { super(chunkSource); }
}
