// Stand-in for DataFixerUpper: reads a value from a data format (Codec); plain codecs are built from a decoding function.
package com.mojang.serialization;

import java.util.function.BiFunction;

public interface Codec<A> {
    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    // Glue: a codec from a decoding function over the format's values.
    static <A> Codec<A> of(BiFunction<DynamicOps<?>, Object, DataResult<A>> decode) {
        return new Codec<>() {
            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) { return decode.apply(ops, input); }
        };
    }
}
