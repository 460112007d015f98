// Stand-in for Minecraft's source of chunks for the light engine.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.BlockGetter;

public interface LightChunkGetter {
    BlockGetter getChunkForLighting(int x, int z);

    BlockGetter getLevel();
}
