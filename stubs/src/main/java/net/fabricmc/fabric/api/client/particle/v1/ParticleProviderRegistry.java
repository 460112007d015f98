// Stand-in for Fabric API's particle provider registry: particle types mapped to pending providers.
package net.fabricmc.fabric.api.client.particle.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;

public final class ParticleProviderRegistry {
    private static final ParticleProviderRegistry INSTANCE = new ParticleProviderRegistry();

    private final Map<ParticleType<?>, PendingParticleProvider<?>> pending = new ConcurrentHashMap<>();

    private ParticleProviderRegistry() {
    }

    public static ParticleProviderRegistry getInstance() {
        return INSTANCE;
    }

    public <T extends ParticleOptions> void register(ParticleType<T> type, PendingParticleProvider<T> provider) {
        pending.put(type, provider);
    }

    /** Builds the provider for a type from its sprite set, as the game does when sprites are loaded; null if none. */
    @SuppressWarnings("unchecked")
    public <T extends ParticleOptions> ParticleProvider<T> create(ParticleType<T> type, FabricSpriteSet sprites) {
        PendingParticleProvider<T> provider = (PendingParticleProvider<T>) pending.get(type);
        return provider == null ? null : provider.create(sprites);
    }

    @FunctionalInterface
    public interface PendingParticleProvider<T extends ParticleOptions> {
        ParticleProvider<T> create(FabricSpriteSet sprites);
    }
}
