// Stand-in for Minecraft's registry that answers a default entry for unknown ids.
package net.minecraft.core;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class DefaultedMappedRegistry<T> extends MappedRegistry<T> implements DefaultedRegistry<T> {
    private final Identifier defaultKey;

    public DefaultedMappedRegistry(String defaultKey, ResourceKey<? extends Registry<T>> key) {
        super(key);
        this.defaultKey = Identifier.parse(defaultKey);
    }

    @Override public Identifier getDefaultKey() { return defaultKey; }
    @Override public T getValue(Identifier id) {
        T v = super.getValue(id);
        return v != null ? v : super.getValue(defaultKey);
    }
    @Override public Identifier getKey(T value) {
        Identifier id = super.getKey(value);
        return id != null ? id : defaultKey;
    }
}
