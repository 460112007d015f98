// Stand-in for Minecraft's per-layer light listener.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.DataLayer;

public interface LayerLightEventListener {
    DataLayer getDataLayerData(SectionPos pos);

    int getLightValue(BlockPos pos);

    void checkBlock(BlockPos pos);

    void updateSectionStatus(SectionPos pos, boolean empty);
}
