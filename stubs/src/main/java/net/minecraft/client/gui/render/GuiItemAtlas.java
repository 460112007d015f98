// Stand-in for Minecraft's GUI item atlas: one texture of square slots, each item of the GUI drawn into its slot (nothing is drawn).
package net.minecraft.client.gui.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import net.minecraft.client.renderer.item.ItemStackRenderState;

public class GuiItemAtlas {
    private GpuTexture texture;
    private GpuTextureView textureView;
    private GpuTexture depthTexture;
    private GpuTextureView depthTextureView;
    private int textureSize;
    private int slotTextureSize;

    public GuiItemAtlas(int textureSize, int slotTextureSize) {
        this.textureSize = textureSize;
        this.slotTextureSize = slotTextureSize;
        texture = RenderSystem.getDevice().createTexture("GUI item atlas", 15, GpuFormat.RGBA8_UNORM, textureSize, textureSize, 1, 1);
        textureView = RenderSystem.getDevice().createTextureView(texture);
        depthTexture = RenderSystem.getDevice().createTexture("GUI item atlas depth", 15, GpuFormat.D32_FLOAT, textureSize, textureSize, 1, 1);
        depthTextureView = RenderSystem.getDevice().createTextureView(depthTexture);
    }

    /** Slots per row of the atlas. */
    public int slotsPerRow() { return textureSize / slotTextureSize; }

    /** Draws the item into the slot at column atlasX, row atlasY (the stand-in draws nothing). */
    public void drawToSlot(int atlasX, int atlasY, boolean depth, ItemStackRenderState item) {
    }
}
