// Stand-in for Minecraft 1.21.1: int array NBT tag (IntArrayTag).
package net.minecraft.nbt;

import java.util.Arrays;

/**
 * Unlike Minecraft's, not a list of IntTag elements; only getAsArray reads it.
 */
public final class IntArrayTag implements Tag {
    private final int[] data;
    public IntArrayTag(int[] data) { this.data = data; }
    public int[] getAsArray() { return data; }
    public int size() { return data.length; }
    @Override public byte getId() { return TAG_INT_ARRAY; }
    @Override public Tag copy() { return new IntArrayTag(data.clone()); }
    @Override public boolean equals(Object o) { return o instanceof IntArrayTag a && Arrays.equals(a.data, data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
    @Override public String toString() { return "[I;" + Arrays.toString(data).replace("[", "").replace("]", "").replace(" ", "") + "]"; }
}
