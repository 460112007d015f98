// Stand-in for Minecraft's level render-state extractor.
package net.minecraft.client.renderer.extract;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

public class LevelExtractor {
    /** The block that covers the player's eyes, or null when none does. */
    public static BlockState getViewBlockingState(LocalPlayer player, Frustum frustum) {
        // Always null here, whatever covers the eyes.
        return null;
    }

    protected boolean isEntityVisible(Entity entity, Frustum frustum, double camX, double camY, double camZ,
            float partialTicks, long chunkFadeDuration) {
        return frustum.isVisible(entity.getBoundingBox());
    }
}
