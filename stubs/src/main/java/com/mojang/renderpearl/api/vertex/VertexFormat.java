// Stand-in for Minecraft's vertex format.
package com.mojang.renderpearl.api.vertex;

import java.util.List;

public class VertexFormat {
    private final String name;
    private final List<String> elements;
    private final int vertexSize;

    public VertexFormat(String name, List<String> elements, int vertexSize) {
        this.name = name;
        this.elements = List.copyOf(elements);
        this.vertexSize = vertexSize;
    }

    public List<String> getElementAttributeNames() { return elements; }
    public int getVertexSize() { return vertexSize; }
    @Override public String toString() { return "VertexFormat[" + name + "]"; }

    public enum IndexType { SHORT, INT }

    public enum Mode { LINES, DEBUG_LINES, TRIANGLES, TRIANGLE_STRIP, TRIANGLE_FAN, QUADS }
}
