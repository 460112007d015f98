// Stand-in for Minecraft's light engine base (light values held in data layers).
package net.minecraft.world.level.lighting;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LightChunkGetter;

public abstract class LightEngine implements LayerLightEventListener {
    protected final LightChunkGetter chunkSource;
    private final Map<Long, DataLayer> layers = new HashMap<>();

    protected LightEngine(LightChunkGetter chunkSource) { this.chunkSource = chunkSource; }

    @Override
    public DataLayer getDataLayerData(SectionPos pos) { return layers.get(pos.asLong()); }

    public void setDataLayer(SectionPos pos, DataLayer layer) {
        if (layer == null) layers.remove(pos.asLong()); else layers.put(pos.asLong(), layer);
    }

    @Override
    public int getLightValue(BlockPos pos) {
        DataLayer layer = layers.get(SectionPos.of(pos).asLong());
        return layer == null ? 0 : layer.get(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
    }

    /**
     * Does nothing in this stub, whereas Minecraft's light engine queues the changed block for
     * relighting.
     */
    @Override
    public void checkBlock(BlockPos pos) {
    }

    @Override
    public void updateSectionStatus(SectionPos pos, boolean empty) {
    }
}
