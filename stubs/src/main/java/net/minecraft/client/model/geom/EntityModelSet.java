// Stand-in for Minecraft's set of baked entity model layers.
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.geom.builders.LayerDefinition;

public class EntityModelSet {
    private final Map<ModelLayerLocation, LayerDefinition> roots;

    public EntityModelSet(Map<ModelLayerLocation, LayerDefinition> roots) { this.roots = new HashMap<>(roots); }

    /** The layers of the game's own models that stand-in renderers bake. */
    public static EntityModelSet vanilla() { return new EntityModelSet(ModelLayers.vanillaRoots()); }

    public ModelPart bakeLayer(ModelLayerLocation location) {
        LayerDefinition definition = roots.get(location);
        if (definition == null) throw new IllegalArgumentException("No model for layer " + location);
        return definition.bakeRoot();
    }

    public void register(ModelLayerLocation location, LayerDefinition definition) { roots.put(location, definition); }
}
