// Stand-in for Minecraft's particle options (a particle type plus its parameters).
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
