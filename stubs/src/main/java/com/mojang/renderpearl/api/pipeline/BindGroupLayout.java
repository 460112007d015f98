// Stand-in for Minecraft's pipeline bind group layout.
package com.mojang.renderpearl.api.pipeline;

import java.util.LinkedHashMap;
import java.util.Map;

public final class BindGroupLayout {
    private final Map<String, UniformType> entries;

    private BindGroupLayout(Map<String, UniformType> entries) { this.entries = Map.copyOf(entries); }

    public Map<String, UniformType> entries() { return entries; }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private final Map<String, UniformType> entries = new LinkedHashMap<>();

        public Builder withUniform(String name, UniformType type) {
            entries.put(name, type);
            return this;
        }

        public BindGroupLayout build() { return new BindGroupLayout(entries); }
    }
}
