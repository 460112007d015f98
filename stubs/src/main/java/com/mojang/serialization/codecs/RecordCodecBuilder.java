// Stand-in for DataFixerUpper's record codec builder: one field of a record (its map codec and getter), grouped into a map codec.
package com.mojang.serialization.codecs;

import com.mojang.datafixers.util.Function3;
import com.mojang.datafixers.util.Function4;
import com.mojang.datafixers.util.Function5;
import com.mojang.datafixers.util.Function6;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

public final class RecordCodecBuilder<O, F> {
    private final Function<O, F> getter;
    private final MapCodec<F> codec;

    private RecordCodecBuilder(Function<O, F> getter, MapCodec<F> codec) {
        this.getter = getter;
        this.codec = codec;
    }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>(getter, codec);
    }

    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, ? extends RecordCodecBuilder<O, O>> builder) {
        RecordCodecBuilder<O, O> built = builder.apply(new Instance<>());
        return built.codec;
    }

    public static <O> Codec<O> create(Function<Instance<O>, ? extends RecordCodecBuilder<O, O>> builder) {
        return mapCodec(builder).codec();
    }

    /**
     * Each group's decoder reads the fields in order and stops at the first field that fails,
     * returning only that error; the library's builder reads every field and combines their
     * errors.
     */
    private interface Decode<O> {
        <T> DataResult<O> decode(DynamicOps<T> ops, T input);
    }

    private static <O> RecordCodecBuilder<O, O> build(List<RecordCodecBuilder<O, ?>> fields, Decode<O> decoder) {
        return new RecordCodecBuilder<>(Function.identity(), new MapCodec<>() {
            @Override
            public <T> DataResult<O> decode(DynamicOps<T> ops, T input) {
                return decoder.decode(ops, input);
            }

            @Override
            public <T> DataResult<T> encode(O input, DynamicOps<T> ops, T prefix) {
                DataResult<T> result = DataResult.success(prefix);
                // Encoding likewise stops at the first field whose encode fails, where the library
                // keeps adding the remaining fields and joins the errors.
                for (RecordCodecBuilder<O, ?> field : fields) result = result.flatMap(map -> field.encodeField(input, ops, map));
                return result;
            }
        });
    }

    private <T> DataResult<T> encodeField(O input, DynamicOps<T> ops, T prefix) {
        return codec.encode(getter.apply(input), ops, prefix);
    }

    private <T> DataResult<F> read(DynamicOps<T> ops, T input) {
        return codec.decode(ops, input);
    }

    public static final class Instance<O> {
        public <F1> P1<O, F1> group(RecordCodecBuilder<O, F1> f1) {
            return new P1<>(f1);
        }

        public <F1, F2> P2<O, F1, F2> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2) {
            return new P2<>(f1, f2);
        }

        public <F1, F2, F3> P3<O, F1, F2, F3> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3) {
            return new P3<>(f1, f2, f3);
        }

        public <F1, F2, F3, F4> P4<O, F1, F2, F3, F4> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3,
                RecordCodecBuilder<O, F4> f4) {
            return new P4<>(f1, f2, f3, f4);
        }

        public <F1, F2, F3, F4, F5> P5<O, F1, F2, F3, F4, F5> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3,
                RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5) {
            return new P5<>(f1, f2, f3, f4, f5);
        }

        public <F1, F2, F3, F4, F5, F6> P6<O, F1, F2, F3, F4, F5, F6> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2,
                RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5, RecordCodecBuilder<O, F6> f6) {
            return new P6<>(f1, f2, f3, f4, f5, f6);
        }
    }

    public record P1<O, F1>(RecordCodecBuilder<O, F1> f1) {
        /**
         * This stub ignores the instance argument, whereas the library applies the function
         * through it.
         */
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function<F1, O> function) {
            return build(List.of(f1), new Decode<>() {
                @Override
                public <T> DataResult<O> decode(DynamicOps<T> ops, T in) {
                    return f1.read(ops, in).map(function);
                }
            });
        }
    }

    public record P2<O, F1, F2>(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2) {
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, BiFunction<F1, F2, O> function) {
            return build(List.of(f1, f2), new Decode<>() {
                @Override
                public <T> DataResult<O> decode(DynamicOps<T> ops, T in) {
                    return f1.read(ops, in).flatMap(a -> f2.read(ops, in).map(b -> function.apply(a, b)));
                }
            });
        }
    }

    public record P3<O, F1, F2, F3>(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3) {
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function3<F1, F2, F3, O> function) {
            return build(List.of(f1, f2, f3), new Decode<>() {
                @Override
                public <T> DataResult<O> decode(DynamicOps<T> ops, T in) {
                    return f1.read(ops, in).flatMap(a -> f2.read(ops, in).flatMap(b -> f3.read(ops, in).map(c -> function.apply(a, b, c))));
                }
            });
        }
    }

    public record P4<O, F1, F2, F3, F4>(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3,
            RecordCodecBuilder<O, F4> f4) {
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function4<F1, F2, F3, F4, O> function) {
            return build(List.of(f1, f2, f3, f4), new Decode<>() {
                @Override
                public <T> DataResult<O> decode(DynamicOps<T> ops, T in) {
                    return f1.read(ops, in).flatMap(a -> f2.read(ops, in).flatMap(b -> f3.read(ops, in).flatMap(c ->
                            f4.read(ops, in).map(d -> function.apply(a, b, c, d)))));
                }
            });
        }
    }

    public record P5<O, F1, F2, F3, F4, F5>(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3,
            RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5) {
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function5<F1, F2, F3, F4, F5, O> function) {
            return build(List.of(f1, f2, f3, f4, f5), new Decode<>() {
                @Override
                public <T> DataResult<O> decode(DynamicOps<T> ops, T in) {
                    return f1.read(ops, in).flatMap(a -> f2.read(ops, in).flatMap(b -> f3.read(ops, in).flatMap(c ->
                            f4.read(ops, in).flatMap(d -> f5.read(ops, in).map(e -> function.apply(a, b, c, d, e))))));
                }
            });
        }
    }

    public record P6<O, F1, F2, F3, F4, F5, F6>(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3,
            RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5, RecordCodecBuilder<O, F6> f6) {
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function6<F1, F2, F3, F4, F5, F6, O> function) {
            return build(List.of(f1, f2, f3, f4, f5, f6), new Decode<>() {
                @Override
                public <T> DataResult<O> decode(DynamicOps<T> ops, T in) {
                    return f1.read(ops, in).flatMap(a -> f2.read(ops, in).flatMap(b -> f3.read(ops, in).flatMap(c ->
                            f4.read(ops, in).flatMap(d -> f5.read(ops, in).flatMap(e -> f6.read(ops, in).map(f -> function.apply(a, b, c, d, e, f)))))));
                }
            });
        }
    }
}
