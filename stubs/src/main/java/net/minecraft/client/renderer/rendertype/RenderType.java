// Stand-in for Minecraft's render type.
package net.minecraft.client.renderer.rendertype;

public class RenderType {
    private final String name;
    private final RenderSetup state;

    protected RenderType(String name, RenderSetup state) {
        this.name = name;
        this.state = state;
    }

    public static RenderType create(String name, RenderSetup state) { return new RenderType(name, state); }

    public String name() { return name; }

    public RenderSetup setup() { return state; }

    public PreparedRenderType prepare() { return new PreparedRenderType(name, state); }

    @Override public String toString() { return "RenderType[" + name + "]"; }
}
