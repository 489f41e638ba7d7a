// Stand-in for DataFixerUpper: reads and writes a value in a data format (Codec); plain codecs are built from two functions.
package com.mojang.serialization;

import java.util.function.BiFunction;

public interface Codec<A> {
    <T> DataResult<A> parse(DynamicOps<T> ops, T input);
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value);

    // Glue: a codec from a decoding and an encoding function over the format's values.
    @SuppressWarnings("unchecked")
    static <A> Codec<A> of(BiFunction<DynamicOps<?>, Object, DataResult<A>> decode, BiFunction<DynamicOps<?>, A, DataResult<?>> encode) {
        return new Codec<>() {
            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) { return decode.apply(ops, input); }
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) { return (DataResult<T>) encode.apply(ops, value); }
        };
    }
}
