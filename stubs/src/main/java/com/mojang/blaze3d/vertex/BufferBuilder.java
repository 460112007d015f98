// Stand-in for Minecraft's vertex buffer builder (keeps the vertex positions and colours).
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;

public class BufferBuilder implements VertexConsumer {
    /** Positions of the vertices added so far. */
    public final List<Vector3f> positions = new ArrayList<>();
    /** ARGB colour of each vertex (white until set). */
    public final List<Integer> colors = new ArrayList<>();

    @Override public VertexConsumer addVertex(float x, float y, float z) {
        positions.add(new Vector3f(x, y, z));
        colors.add(-1);
        return this;
    }

    @Override public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        if (!colors.isEmpty()) colors.set(colors.size() - 1, (alpha & 255) << 24 | (red & 255) << 16 | (green & 255) << 8 | blue & 255);
        return this;
    }

    /**
     * UVs, lightmap, overlay and normals are dropped here; the game's builder writes them into the
     * vertex.
     */
    @Override public VertexConsumer setUv(float u, float v) { return this; }
    @Override public VertexConsumer setUv1(int u, int v) { return this; }
    @Override public VertexConsumer setUv2(int u, int v) { return this; }
    @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }

    public int vertexCount() { return positions.size(); }
}
