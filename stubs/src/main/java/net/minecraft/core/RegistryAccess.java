// Stand-in for Minecraft's access to all registries (built-in and data-driven) by key.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

public interface RegistryAccess extends HolderLookup.Provider {
    <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key);

    @Override default <E> Registry<E> lookupOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>lookup(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }
    Stream<Registry<?>> registries();
    @Override default Stream<ResourceKey<? extends Registry<?>>> listRegistryKeys() { return registries().map(Registry::key); }
    default Frozen freeze() { return new ImmutableRegistryAccess(registries().toList()); }

    interface Frozen extends RegistryAccess {}

    Frozen EMPTY = new ImmutableRegistryAccess(java.util.List.of());

    static Frozen fromRegistryOfRegistries(Registry<? extends Registry<?>> root) {
        return new ImmutableRegistryAccess(root.stream().<Registry<?>>map(r -> r).toList());
    }

    class ImmutableRegistryAccess implements Frozen {
        private final Map<ResourceKey<? extends Registry<?>>, Registry<?>> registries = new LinkedHashMap<>();

        public ImmutableRegistryAccess(java.util.List<? extends Registry<?>> list) {
            for (Registry<?> r : list) registries.put(r.key(), r);
        }
        @SuppressWarnings("unchecked")
        @Override public <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key) {
            return Optional.ofNullable((Registry<E>) registries.get(key));
        }
        @Override public Stream<Registry<?>> registries() { return registries.values().stream(); }
    }
}
