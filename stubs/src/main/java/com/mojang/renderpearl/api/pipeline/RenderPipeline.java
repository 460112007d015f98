// Stand-in for Minecraft's render pipeline description.
package com.mojang.renderpearl.api.pipeline;

import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;

public class RenderPipeline {
    private final Identifier location;
    private final Identifier vertexShader;
    private final Identifier fragmentShader;
    private final Map<Integer, VertexFormat> vertexBindings;
    private final PrimitiveTopology topology;
    private final List<BindGroupLayout> bindGroupLayouts;
    private final Optional<DepthStencilState> depthStencilState;
    private final boolean cull;
    private final ColorTargetState colorTargetState;

    protected RenderPipeline(Builder builder) {
        this.location = builder.location;
        this.vertexShader = builder.vertexShader;
        this.fragmentShader = builder.fragmentShader;
        this.vertexBindings = Map.copyOf(builder.vertexBindings);
        this.topology = builder.topology;
        this.bindGroupLayouts = List.copyOf(builder.bindGroupLayouts);
        this.depthStencilState = builder.depthStencilState;
        this.cull = builder.cull;
        this.colorTargetState = builder.colorTargetState;
    }

    public static Builder builder() { return new Builder(); }

    public Identifier getLocation() { return location; }
    public Identifier getVertexShader() { return vertexShader; }
    public Identifier getFragmentShader() { return fragmentShader; }
    public VertexFormat getVertexFormatBinding(int slot) { return vertexBindings.get(slot); }
    public PrimitiveTopology getPrimitiveTopology() { return topology; }
    public List<BindGroupLayout> getBindGroupLayouts() { return bindGroupLayouts; }
    public Optional<DepthStencilState> getDepthStencilState() { return depthStencilState; }
    public boolean isCull() { return cull; }
    public ColorTargetState getColorTargetState() { return colorTargetState; }
    @Override public String toString() { return String.valueOf(location); }

    public static class Builder {
        private Identifier location;
        private Identifier vertexShader;
        private Identifier fragmentShader;
        private final Map<Integer, VertexFormat> vertexBindings = new HashMap<>();
        private PrimitiveTopology topology = PrimitiveTopology.TRIANGLES;
        private final List<BindGroupLayout> bindGroupLayouts = new ArrayList<>();
        private Optional<DepthStencilState> depthStencilState = Optional.of(DepthStencilState.DEFAULT);
        private boolean cull = true;
        private ColorTargetState colorTargetState = ColorTargetState.DEFAULT;

        public Builder withLocation(Identifier location) { this.location = location; return this; }
        public Builder withVertexShader(Identifier shader) { this.vertexShader = shader; return this; }
        public Builder withFragmentShader(Identifier shader) { this.fragmentShader = shader; return this; }
        public Builder withVertexBinding(int slot, VertexFormat format) { vertexBindings.put(slot, format); return this; }
        public Builder withPrimitiveTopology(PrimitiveTopology topology) { this.topology = topology; return this; }
        public Builder withBindGroupLayout(BindGroupLayout layout) { bindGroupLayouts.add(layout); return this; }
        public Builder withDepthStencilState(DepthStencilState state) { this.depthStencilState = Optional.ofNullable(state); return this; }
        public Builder withDepthStencilState(Optional<DepthStencilState> state) { this.depthStencilState = state; return this; }
        public Builder withCull(boolean cull) { this.cull = cull; return this; }
        public Builder withColorTargetState(ColorTargetState state) { this.colorTargetState = state; return this; }
        public RenderPipeline build() { return new RenderPipeline(this); }
    }
}
