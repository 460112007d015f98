// Stand-in for Minecraft's particle engine: a list of live particles, ticked and dropped when removed.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ParticleEngine {
    private final List<Particle> particles = new ArrayList<>();

    public void add(Particle particle) { particles.add(particle); }

    public List<Particle> particles() { return Collections.unmodifiableList(particles); }

    public void tick() {
        for (Particle particle : new ArrayList<>(particles)) particle.tick();
        particles.removeIf(p -> !p.isAlive());
    }
}
