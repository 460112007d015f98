// Stand-in for Minecraft's common render types.
package net.minecraft.client.renderer.rendertype;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

public final class RenderTypes {
    private static final Map<String, RenderType> CACHE = new HashMap<>();

    private RenderTypes() { }

    private static RenderType textured(String name, com.mojang.renderpearl.api.pipeline.RenderPipeline pipeline, Identifier texture) {
        return CACHE.computeIfAbsent(name + ":" + texture, key -> RenderType.create(name,
                RenderSetup.builder(pipeline).withTexture("Sampler0", texture).useLightmap().useOverlay().createRenderSetup()));
    }

    public static RenderType entityCutout(Identifier texture) {
        return textured("entity_cutout", RenderPipelines.ENTITY_CUTOUT, texture);
    }

    public static RenderType entityTranslucent(Identifier texture) {
        return textured("entity_translucent", RenderPipelines.ENTITY_TRANSLUCENT, texture);
    }

    public static RenderType entityTranslucentEmissive(Identifier texture) {
        return textured("entity_translucent_emissive", RenderPipelines.ENTITY_TRANSLUCENT_EMISSIVE, texture);
    }

    public static RenderType beaconBeam(Identifier texture, boolean translucent) {
        // Both variants use the translucent pipeline in this stub, while Minecraft draws the
        // non-translucent beam with an opaque pipeline.
        return textured(translucent ? "beacon_beam_translucent" : "beacon_beam", RenderPipelines.BEACON_BEAM_TRANSLUCENT, texture);
    }

    public static RenderType lightning() {
        return CACHE.computeIfAbsent("lightning", key -> RenderType.create(key,
                RenderSetup.builder(RenderPipelines.LIGHTNING).createRenderSetup()));
    }
}
