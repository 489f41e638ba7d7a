// Stand-in for Minecraft 1.21.1: long array NBT tag (LongArrayTag).
package net.minecraft.nbt;

import java.util.Arrays;

public final class LongArrayTag implements Tag {
    private final long[] data;
    public LongArrayTag(long[] data) { this.data = data; }
    public long[] getAsArray() { return data; }
    public int size() { return data.length; }
    @Override public byte getId() { return TAG_LONG_ARRAY; }
    @Override public Tag copy() { return new LongArrayTag(data.clone()); }
    @Override public boolean equals(Object o) { return o instanceof LongArrayTag a && Arrays.equals(a.data, data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
    /**
     * Prints elements without a suffix, e.g. [L;1,2], where the game prints [L;1L,2L].
     */
    @Override public String toString() { return "[L;" + Arrays.toString(data).replace("[", "").replace("]", "").replace(" ", "") + "]"; }
}
