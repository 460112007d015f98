// Stand-in for Minecraft's render system (one in-memory device).
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

public final class RenderSystem {
    /**
     * Set at class load here, while Minecraft's getDevice throws until the device is initialized.
     */
    private static GpuDevice device = new GpuDevice();
    private static final SamplerCache SAMPLERS = new SamplerCache();
    private static GpuBufferSlice projectionMatrixBuffer;

    private RenderSystem() { }

    public static GpuDevice getDevice() { return device; }

    public static void setDevice(GpuDevice newDevice) { device = newDevice; }

    public static SamplerCache getSamplerCache() { return SAMPLERS; }

    public static CompiledRenderPipeline getCompiledPipeline(RenderPipeline pipeline) {
        return device.precompilePipeline(pipeline);
    }

    public static GpuBufferSlice getProjectionMatrixBuffer() { return projectionMatrixBuffer; }

    public static void setProjectionMatrix(GpuBufferSlice buffer) { projectionMatrixBuffer = buffer; }
}
