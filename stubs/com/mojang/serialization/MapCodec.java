// Stand-in for DataFixerUpper: a codec for map-shaped data (MapCodec), as blocks declare theirs.
package com.mojang.serialization;

import java.util.function.Supplier;

public final class MapCodec<A> {
    private MapCodec() {}

    /**
     * Drops the supplier here; DataFixerUpper's unit codec decodes to the supplied value.
     */
    public static <A> MapCodec<A> unit(Supplier<A> value) { return new MapCodec<>(); }
}
