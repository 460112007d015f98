// Stand-in for Minecraft's level light engine (one engine per light layer).
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.LightChunkGetter;

public class LevelLightEngine {
    protected final BlockLightEngine blockEngine;
    protected final SkyLightEngine skyEngine;

    /**
     * Builds both engines whatever the flags say, whereas Minecraft leaves out a layer's engine
     * when its flag is false.
     */
    public LevelLightEngine(LightChunkGetter chunks, boolean blockLight, boolean skyLight) {
        this.blockEngine = new BlockLightEngine(chunks);
        this.skyEngine = new SkyLightEngine(chunks);
    }

    public LayerLightEventListener getLayerListener(LightLayer layer) {
        return layer == LightLayer.BLOCK ? blockEngine : skyEngine;
    }

    public void checkBlock(BlockPos pos) {
        blockEngine.checkBlock(pos);
        skyEngine.checkBlock(pos);
    }

    public void propagateLightSources(net.minecraft.world.level.ChunkPos pos) {
        blockEngine.propagateLightSources(pos);
    }

    public void updateSectionStatus(SectionPos pos, boolean empty) {
        blockEngine.updateSectionStatus(pos, empty);
        skyEngine.updateSectionStatus(pos, empty);
    }
}
