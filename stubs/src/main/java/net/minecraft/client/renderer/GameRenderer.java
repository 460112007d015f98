// Stand-in for Minecraft's game renderer (records frame commands, draws nothing).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;

import org.joml.Vector4f;

public class GameRenderer implements AutoCloseable {
    private final RenderTarget mainRenderTarget;
    private final Camera mainCamera;
    private final CameraRenderState cameraState = new CameraRenderState();
    private final PlayerRenderState playerState = new PlayerRenderState();
    private float fov = 70.0F;
    private long frames;

    public GameRenderer(Camera camera, int width, int height) {
        this.mainCamera = camera;
        this.mainRenderTarget = new RenderTarget("Main", width, height, true);
    }

    public RenderTarget mainRenderTarget() { return mainRenderTarget; }

    public Camera mainCamera() { return mainCamera; }

    public long frames() { return frames; }

    public void setFov(float fov) { this.fov = fov; }

    /**
     * Returns the fixed field and ignores the camera and settings, unlike Minecraft, which derives
     * the field of view from options and effects.
     */
    protected float getFov(Camera camera, float partialTick, boolean useFovSetting) { return fov; }

    /**
     * Only clears the main target and calls renderItemInHand, unlike Minecraft, which also draws
     * the world and the interface.
     */
    public void render(DeltaTracker deltaTracker, boolean advanceGameTime) {
        frames++;
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        encoder.clearColorTexture(mainRenderTarget.getColorTexture(), new Vector4f(0, 0, 0, 1));
        encoder.clearDepthTexture(mainRenderTarget.getDepthTexture(), 1.0);
        renderItemInHand(cameraState, playerState, mainRenderTarget.getDepthTextureView());
    }

    /**
     * An empty body here, unlike Minecraft, which draws the hand.
     */
    protected void renderItemInHand(CameraRenderState camera, PlayerRenderState player, GpuTextureView worldDepth) {
    }

    public void resize(int width, int height) { mainRenderTarget.resize(width, height); }

    @Override public void close() { mainRenderTarget.destroyBuffers(); }
}
