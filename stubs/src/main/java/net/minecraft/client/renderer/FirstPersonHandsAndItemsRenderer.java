// Stand-in for Minecraft's first-person hands and items renderer (draws nothing).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;

public class FirstPersonHandsAndItemsRenderer {
    private int submittedFrames;

    public void submitHandsWithItems(float tickProgress, PoseStack pose, SubmitNodeCollector collector,
            PlayerRenderState player, FirstPersonHandsAndItemsRenderState state) {
        // Only counts the call, unlike Minecraft, which submits the hand and item models.
        submittedFrames++;
    }

    public int submittedFrames() { return submittedFrames; }
}
