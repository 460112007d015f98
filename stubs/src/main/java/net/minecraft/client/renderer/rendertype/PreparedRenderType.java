// Stand-in for Minecraft's render type prepared for drawing.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.systems.ScissorState;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.StagedVertexBuffer;

public class PreparedRenderType {
    private final String name;
    private final RenderSetup setup;
    private final List<Texture> textures = new ArrayList<>();
    private final ScissorState scissorState = new ScissorState();
    private GpuBufferSlice dynamicTransforms;

    public PreparedRenderType(String name, RenderSetup setup) {
        this.name = name;
        this.setup = setup;
    }

    public String name() { return name; }
    public RenderSetup setup() { return setup; }
    public List<Texture> textures() { return textures; }
    public ScissorState scissorState() { return scissorState; }
    public GpuBufferSlice dynamicTransforms() { return dynamicTransforms; }
    public void setDynamicTransforms(GpuBufferSlice transforms) { this.dynamicTransforms = transforms; }

    public void draw(StagedVertexBuffer.ExecuteInfo geometry, RenderPass pass, RenderPipeline pipeline) {
        pass.drawIndexed(geometry.indexCount(), 1, geometry.firstIndex(), geometry.baseVertex(), 0);
    }

    public record Texture(String name, GpuTextureView textureView, GpuSampler sampler) {
    }
}
