// Stand-in for Minecraft's picture-in-picture GUI renderer: an element (a model, an entity) drawn into its own texture for the GUI (nothing is drawn).
package net.minecraft.client.gui.render.pip;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

public abstract class PictureInPictureRenderer<T extends PictureInPictureRenderState> {
    private GpuTexture texture;
    private GpuTextureView textureView;
    private GpuTexture depthTexture;
    private GpuTextureView depthTextureView;

    public abstract Class<T> getRenderStateClass();

    /** Prepares the element: a texture of its size at the GUI scale (made again when the size changes), then the element drawn into it. */
    public void prepare(T state, GuiRenderState guiState, FeatureRenderDispatcher dispatcher, int guiScale) {
        int width = (state.x1() - state.x0()) * guiScale, height = (state.y1() - state.y0()) * guiScale;
        if (texture == null || texture.getWidth(0) != width || texture.getHeight(0) != height) {
            if (texture != null) { textureView.close(); texture.close(); depthTextureView.close(); depthTexture.close(); }
            texture = RenderSystem.getDevice().createTexture("Picture in picture", 15, GpuFormat.RGBA8_UNORM, width, height, 1, 1);
            textureView = RenderSystem.getDevice().createTextureView(texture);
            depthTexture = RenderSystem.getDevice().createTexture("Picture in picture depth", 15, GpuFormat.D32_FLOAT, width, height, 1, 1);
            depthTextureView = RenderSystem.getDevice().createTextureView(depthTexture);
        }
        // guiState and dispatcher go unused, unlike Minecraft, which then submits a blit of the
        // texture to the GUI render state.
        renderToTexture(state, new PoseStack());
    }

    protected abstract void renderToTexture(T state, PoseStack pose);
}
