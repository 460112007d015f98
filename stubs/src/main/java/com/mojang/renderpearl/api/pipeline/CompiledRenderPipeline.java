// Stand-in for Minecraft's compiled render pipeline.
package com.mojang.renderpearl.api.pipeline;

public class CompiledRenderPipeline {
    private final RenderPipeline pipeline;

    public CompiledRenderPipeline(RenderPipeline pipeline) { this.pipeline = pipeline; }

    public RenderPipeline pipeline() { return pipeline; }

    public boolean isValid() { return pipeline != null; }
}
