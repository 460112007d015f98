// Stand-in for Minecraft's model part tree.
package net.minecraft.client.model.geom;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.stream.Stream;

/**
 * Holds no cubes and cannot render, unlike the game's model part; only pose, scale, visibility
 * flags and the child tree are kept.
 */
public final class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public float xScale = 1.0F;
    public float yScale = 1.0F;
    public float zScale = 1.0F;
    public boolean visible = true;
    public boolean skipDraw;
    private final Map<String, ModelPart> children;
    private float initialX;
    private float initialY;
    private float initialZ;
    private float initialXRot;
    private float initialYRot;
    private float initialZRot;

    public ModelPart(Map<String, ModelPart> children) { this.children = children; }

    public boolean hasChild(String name) { return children.containsKey(name); }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    public Map<String, ModelPart> children() { return children; }

    public void setInitialPose(float x, float y, float z, float xRot, float yRot, float zRot) {
        initialX = this.x = x;
        initialY = this.y = y;
        initialZ = this.z = z;
        initialXRot = this.xRot = xRot;
        initialYRot = this.yRot = yRot;
        initialZRot = this.zRot = zRot;
    }

    public void resetPose() {
        x = initialX;
        y = initialY;
        z = initialZ;
        xRot = initialXRot;
        yRot = initialYRot;
        zRot = initialZRot;
        xScale = yScale = zScale = 1.0F;
    }

    public void copyFrom(ModelPart other) {
        x = other.x;
        y = other.y;
        z = other.z;
        xRot = other.xRot;
        yRot = other.yRot;
        zRot = other.zRot;
        xScale = other.xScale;
        yScale = other.yScale;
        zScale = other.zScale;
    }

    public Stream<ModelPart> getAllParts() {
        List<ModelPart> all = new ArrayList<>();
        collect(all);
        return all.stream();
    }

    private void collect(List<ModelPart> into) {
        into.add(this);
        for (ModelPart child : children.values()) child.collect(into);
    }

    public static ModelPart empty() { return new ModelPart(new LinkedHashMap<>()); }
}
