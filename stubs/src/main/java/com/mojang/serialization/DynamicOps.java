// Stand-in for DataFixerUpper's dynamic ops: how values of one format (NBT, JSON...) are built and read.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T empty();

    T createNumeric(Number value);

    DataResult<Number> getNumberValue(T input);

    T createString(String value);

    DataResult<String> getStringValue(T input);

    T createList(Stream<T> input);

    DataResult<Stream<T>> getStream(T input);

    T createMap(Stream<Pair<T, T>> map);

    DataResult<Stream<Pair<T, T>>> getMapValues(T input);

    /** Returns a map holding the entries of {@code map} (which may be empty()) plus key -> value. */
    DataResult<T> mergeToMap(T map, T key, T value);

    default T emptyMap() {
        return createMap(Stream.empty());
    }

    default T emptyList() {
        return createList(Stream.empty());
    }

    default T createInt(int value) {
        return createNumeric(value);
    }

    default T createLong(long value) {
        return createNumeric(value);
    }

    default T createFloat(float value) {
        return createNumeric(value);
    }

    default T createDouble(double value) {
        return createNumeric(value);
    }

    default T createBoolean(boolean value) {
        return createNumeric(value ? (byte) 1 : (byte) 0);
    }

    default DataResult<Boolean> getBooleanValue(T input) {
        return getNumberValue(input).map(number -> number.byteValue() != 0);
    }

    default T createMap(Map<T, T> map) {
        return createMap(map.entrySet().stream().map(e -> Pair.of(e.getKey(), e.getValue())));
    }

    default DataResult<T> get(T input, String key) {
        return getMapValues(input).flatMap(entries -> {
            Optional<T> found = entries.filter(p -> getStringValue(p.getFirst()).result().map(key::equals).orElse(false))
                    .map(Pair::getSecond).findFirst();
            return found.<DataResult<T>>map(DataResult::success).orElseGet(() -> DataResult.error(() -> "No key " + key + " in " + input));
        });
    }
}
