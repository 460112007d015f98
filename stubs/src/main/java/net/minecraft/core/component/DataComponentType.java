// Stand-in for Minecraft's data component type (a typed key for item components).
package net.minecraft.core.component;

import java.util.function.UnaryOperator;

public final class DataComponentType<T> {
    private final boolean transientComponent;

    private DataComponentType(boolean transientComponent) { this.transientComponent = transientComponent; }

    public static <T> Builder<T> builder() { return new Builder<>(); }
    public boolean isTransient() { return transientComponent; }
    @Override public String toString() {
        var id = net.minecraft.core.registries.BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(this);
        return id == null ? "DataComponentType[unregistered]" : id.toString();
    }

    public static class Builder<T> {
        private boolean transientComponent;
        /**
         * The codec is dropped here, as is the one given to networkSynchronized, so built types
         * carry no codecs, unlike Minecraft's builder, which keeps them for saving and syncing.
         */
        public Builder<T> persistent(Object codec) { return this; }
        public Builder<T> networkSynchronized(Object streamCodec) { return this; }
        public Builder<T> cacheEncoding() { return this; }
        public Builder<T> ignoreSwapAnimation() { return this; }
        public Builder<T> transientComponent() { this.transientComponent = true; return this; }
        public DataComponentType<T> build() { return new DataComponentType<>(transientComponent); }
    }

    public static <T> DataComponentType<T> register(String name, UnaryOperator<Builder<T>> op) {
        return net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.DATA_COMPONENT_TYPE,
            name, op.apply(builder()).build());
    }
}
