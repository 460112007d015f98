// Stand-in for Minecraft's render type setup.
package net.minecraft.client.renderer.rendertype;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public final class RenderSetup {
    final RenderPipeline pipeline;
    final RenderPipeline oitPipeline;
    final Map<String, Identifier> textures;
    final boolean useLightmap;
    final boolean useOverlay;
    final boolean affectsCrumbling;
    final boolean sortOnUpload;
    final boolean forcedSolidModelPhase;
    final OutlineProperty outline;

    private RenderSetup(Builder builder) {
        this.pipeline = builder.pipeline;
        this.oitPipeline = builder.oitPipeline;
        this.textures = Collections.unmodifiableMap(new LinkedHashMap<>(builder.textures));
        this.useLightmap = builder.useLightmap;
        this.useOverlay = builder.useOverlay;
        this.affectsCrumbling = builder.affectsCrumbling;
        this.sortOnUpload = builder.sortOnUpload;
        this.forcedSolidModelPhase = builder.forcedSolidModelPhase;
        this.outline = builder.outline;
    }

    public static Builder builder(RenderPipeline pipeline) { return new Builder(pipeline); }

    public RenderPipeline pipeline() { return pipeline; }
    public Map<String, Identifier> textures() { return textures; }
    public OutlineProperty outlineProperty() { return outline; }

    public enum OutlineProperty { NONE, IS_OUTLINE, AFFECTS_OUTLINE }

    public static final class Builder {
        private final RenderPipeline pipeline;
        private RenderPipeline oitPipeline;
        private final Map<String, Identifier> textures = new LinkedHashMap<>();
        private boolean useLightmap;
        private boolean useOverlay;
        private boolean affectsCrumbling;
        private boolean sortOnUpload;
        private boolean forcedSolidModelPhase;
        private OutlineProperty outline = OutlineProperty.NONE;

        private Builder(RenderPipeline pipeline) { this.pipeline = pipeline; }

        public Builder setOitPipelines(RenderPipeline oitPipeline) { this.oitPipeline = oitPipeline; return this; }
        public Builder withTexture(String sampler, Identifier texture) { textures.put(sampler, texture); return this; }
        public Builder useLightmap() { useLightmap = true; return this; }
        public Builder useOverlay() { useOverlay = true; return this; }
        public Builder affectsCrumbling() { affectsCrumbling = true; return this; }
        public Builder sortOnUpload() { sortOnUpload = true; return this; }
        public Builder setOutline(OutlineProperty outline) { this.outline = outline; return this; }
        public Builder withForcedSolidModelPhase() { forcedSolidModelPhase = true; return this; }
        public RenderSetup createRenderSetup() { return new RenderSetup(this); }
    }
}
