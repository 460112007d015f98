// Stand-in for Minecraft's GPU render pass (records calls, draws nothing).
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RenderPass implements AutoCloseable {
    private final String label;
    private final GpuTextureView color;
    private final GpuTextureView depth;
    private final List<String> recorded;
    private final Map<String, Object> uniforms = new HashMap<>();
    private CompiledRenderPipeline pipeline;
    private boolean closed;

    public RenderPass(String label, GpuTextureView color, GpuTextureView depth, List<String> recorded) {
        this.label = label;
        this.color = color;
        this.depth = depth;
        this.recorded = recorded == null ? new ArrayList<>() : recorded;
    }

    public String label() { return label; }
    public GpuTextureView colorTarget() { return color; }
    public GpuTextureView depthTarget() { return depth; }
    public CompiledRenderPipeline pipeline() { return pipeline; }
    public Map<String, Object> uniforms() { return uniforms; }

    public void setPipeline(CompiledRenderPipeline pipeline) { this.pipeline = pipeline; }
    /**
     * The sampler argument is dropped and only the view is stored, whereas the real pass binds
     * both.
     */
    public void setUniform(String name, GpuTextureView view, GpuSampler sampler) { uniforms.put(name, view); }
    public void setUniform(String name, GpuBufferSlice slice) { uniforms.put(name, slice); }
    public void setUniform(String name, GpuBuffer buffer) { uniforms.put(name, buffer); }
    public void bindTexture(String name, GpuTextureView view, GpuSampler sampler) { uniforms.put(name, view); }
    /**
     * Scissor, vertex buffer and index buffer calls do nothing here, so draws record only the
     * label and count, unlike the real pass, which draws with this state.
     */
    public void enableScissor(int x, int y, int width, int height) { }
    public void disableScissor() { }
    public void setVertexBuffer(int slot, GpuBufferSlice buffer) { }
    public void setVertexBuffer(int slot, GpuBuffer buffer) { }
    public void setIndexBuffer(GpuBuffer buffer, VertexFormat.IndexType type) { }
    public void setIndexBuffer(GpuBufferSlice buffer, VertexFormat.IndexType type) { }

    public void draw(int vertexCount, int instanceCount, int firstVertex, int firstInstance) {
        recorded.add("draw " + label + " " + vertexCount);
    }

    public void drawIndexed(int indexCount, int instanceCount, int firstIndex, int baseVertex, int firstInstance) {
        recorded.add("drawIndexed " + label + " " + indexCount);
    }

    public boolean isClosed() { return closed; }
    @Override public void close() { closed = true; }
}
