// Stand-in for Minecraft's block light engine: the light sources it was told of, each lighting its surroundings less one per block.
package net.minecraft.world.level.lighting;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LightChunkGetter;

public final class BlockLightEngine extends LightEngine {
    private final Map<Long, Integer> sources = new HashMap<>();

    public BlockLightEngine(LightChunkGetter chunkSource) { super(chunkSource); }

    /** The block at the position changed: it becomes a source with its emission, or stops being one. */
    @Override
    public void checkBlock(BlockPos pos) {
        int emission = getEmission(pos.asLong(), chunkSource.getLevel().getBlockState(pos));
        if (emission > 0) sources.put(pos.asLong(), emission); else sources.remove(pos.asLong());
    }

    private int getEmission(long pos, BlockState state) { return state.getLightEmission(); }

    /** A chunk is lit: each of its blocks that gives light becomes a source. */
    public void propagateLightSources(ChunkPos pos) {
        if (chunkSource.getChunkForLighting(pos.x(), pos.z()) instanceof LevelChunk chunk) {
            chunk.findBlockLightSources((at, state) -> sources.put(at.asLong(), state.getLightEmission()));
        }
    }

    @Override
    public int getLightValue(BlockPos pos) {
        int best = super.getLightValue(pos);
        for (Map.Entry<Long, Integer> e : sources.entrySet()) {
            long k = e.getKey();
            // Falls off through any blocks; in Minecraft opaque blocks stop light.
            int d = Math.abs(BlockPos.getX(k) - pos.getX()) + Math.abs(BlockPos.getY(k) - pos.getY()) + Math.abs(BlockPos.getZ(k) - pos.getZ());
            best = Math.max(best, e.getValue() - d);
        }
        return best;
    }
}
