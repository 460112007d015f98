// Stand-in for DataFixerUpper's dynamic: a value together with the ops that read it.
package com.mojang.serialization;

public class Dynamic<T> {
    private final DynamicOps<T> ops;
    private final T value;

    public Dynamic(DynamicOps<T> ops, T value) {
        this.ops = ops;
        this.value = value == null ? ops.empty() : value;
    }

    public Dynamic(DynamicOps<T> ops) {
        this(ops, ops.empty());
    }

    public DynamicOps<T> getOps() {
        return ops;
    }

    public T getValue() {
        return value;
    }

    public OptionalDynamic<T> get(String key) {
        return new OptionalDynamic<>(ops, ops.get(value, key).map(v -> new Dynamic<>(ops, v)));
    }

    public DataResult<String> asString() {
        return ops.getStringValue(value);
    }

    public DataResult<Number> asNumber() {
        return ops.getNumberValue(value);
    }

    public <A> DataResult<A> read(Decoder<A> decoder) {
        return decoder.parse(ops, value);
    }
}
