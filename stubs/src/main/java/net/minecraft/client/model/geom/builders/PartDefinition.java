// Stand-in for Minecraft's model part definition.
package net.minecraft.client.model.geom.builders;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;

public class PartDefinition {
    private final Map<String, PartDefinition> children = new LinkedHashMap<>();
    private final float x;
    private final float y;
    private final float z;

    public PartDefinition() { this(0, 0, 0); }

    public PartDefinition(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public PartDefinition addOrReplaceChild(String name) { return addOrReplaceChild(name, 0, 0, 0); }

    /**
     * A replaced child loses its own children here, whereas the game copies the old child's
     * children onto the new one.
     */
    public PartDefinition addOrReplaceChild(String name, float x, float y, float z) {
        PartDefinition child = new PartDefinition(x, y, z);
        children.put(name, child);
        return child;
    }

    public PartDefinition getChild(String name) { return children.get(name); }

    /**
     * Rotation is always zero here, because a part carries only an offset; the game takes rotation
     * from the part's pose.
     */
    public ModelPart bake(int textureWidth, int textureHeight) {
        Map<String, ModelPart> baked = new LinkedHashMap<>();
        children.forEach((name, child) -> baked.put(name, child.bake(textureWidth, textureHeight)));
        ModelPart part = new ModelPart(baked);
        part.setInitialPose(x, y, z, 0, 0, 0);
        return part;
    }
}
