// Stand-in for Minecraft's registry of render pipelines.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.resources.Identifier;

public final class RenderPipelines {
    private static final List<RenderPipeline> PIPELINES = new ArrayList<>();

    public static final RenderPipeline ENTITY_CUTOUT = register(vanilla("entity_cutout").build());
    public static final RenderPipeline ENTITY_TRANSLUCENT = register(vanilla("entity_translucent").build());
    public static final RenderPipeline ENTITY_TRANSLUCENT_EMISSIVE = register(vanilla("entity_translucent_emissive").build());
    public static final RenderPipeline OIT_ENTITY = register(vanilla("oit_entity").build());
    public static final RenderPipeline BEACON_BEAM_TRANSLUCENT = register(vanilla("beacon_beam_translucent").build());
    public static final RenderPipeline LIGHTNING = register(vanilla("lightning").build());
    public static final RenderPipeline GUI = register(gui("gui").build());
    public static final RenderPipeline GUI_TEXTURED = register(gui("gui_textured").build());

    private RenderPipelines() { }

    /**
     * Unlike Minecraft's pipelines, these set only location, vertex format and quads, with no
     * shaders, blending or depth state.
     */
    private static RenderPipeline.Builder vanilla(String name) {
        return RenderPipeline.builder().withLocation(Identifier.withDefaultNamespace("pipeline/" + name))
                .withVertexBinding(0, DefaultVertexFormat.ENTITY).withPrimitiveTopology(PrimitiveTopology.QUADS);
    }

    private static RenderPipeline.Builder gui(String name) {
        return RenderPipeline.builder().withLocation(Identifier.withDefaultNamespace("pipeline/" + name))
                .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR).withPrimitiveTopology(PrimitiveTopology.QUADS);
    }

    public static RenderPipeline register(RenderPipeline pipeline) {
        PIPELINES.add(pipeline);
        return pipeline;
    }

    public static List<RenderPipeline> getStaticPipelines() { return Collections.unmodifiableList(PIPELINES); }
}
