// Stand-in for Minecraft's coloured dust particle options.
package net.minecraft.core.particles;

import org.joml.Vector3f;

public class DustParticleOptions implements ParticleOptions {
    private final int color;
    private final float scale;

    public DustParticleOptions(int color, float scale) { this.color = color; this.scale = Math.clamp(scale, 0.01F, 4.0F); }

    public int getColorInt() { return color; }
    public Vector3f getColor() {
        return new Vector3f((color >> 16 & 255) / 255.0F, (color >> 8 & 255) / 255.0F, (color & 255) / 255.0F);
    }
    public float getScale() { return scale; }
    @Override public ParticleType<DustParticleOptions> getType() { return ParticleTypes.DUST; }
    @Override public String toString() { return "dust{color=" + Integer.toHexString(color) + ", scale=" + scale + "}"; }
}
