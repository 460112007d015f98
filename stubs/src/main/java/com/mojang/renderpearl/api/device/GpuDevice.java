// Stand-in for Minecraft's GPU device (makes in-memory objects, draws nothing).
package com.mojang.renderpearl.api.device;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public class GpuDevice {
    private final GpuDeviceInfo info = new GpuDeviceInfo("stand-in", false);
    private final Map<RenderPipeline, CompiledRenderPipeline> compiled = new IdentityHashMap<>();
    /** Every command recorded by this device's encoders, in order. */
    public final List<String> recorded = new ArrayList<>();

    public GpuDeviceInfo getDeviceInfo() { return info; }

    public GpuTexture createTexture(String label, int usage, GpuFormat format, int width, int height, int depthOrLayers, int mipLevels) {
        return new GpuTexture(usage, label, format, width, height, depthOrLayers, mipLevels);
    }

    public GpuTexture createTexture(Supplier<String> label, int usage, GpuFormat format, int width, int height, int depthOrLayers, int mipLevels) {
        return createTexture(label == null ? null : label.get(), usage, format, width, height, depthOrLayers, mipLevels);
    }

    public GpuTextureView createTextureView(GpuTexture texture) {
        return new GpuTextureView(texture, 0, texture.getMipLevels());
    }

    public GpuTextureView createTextureView(GpuTexture texture, int baseMipLevel, int mipLevels) {
        return new GpuTextureView(texture, baseMipLevel, mipLevels);
    }

    public GpuBuffer createBuffer(Supplier<String> label, int usage, long size) {
        return new GpuBuffer(label, usage, size);
    }

    public CommandEncoder createCommandEncoder() { return new CommandEncoder(recorded); }

    public CompiledRenderPipeline precompilePipeline(RenderPipeline pipeline) {
        // Nothing is compiled: the pipeline is wrapped once per instance and the same wrapper
        // comes back on later calls, whereas the real device builds the shader program.
        return compiled.computeIfAbsent(pipeline, CompiledRenderPipeline::new);
    }
}
