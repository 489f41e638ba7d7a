// Stand-in for Minecraft 1.21.1: byte array NBT tag (ByteArrayTag).
package net.minecraft.nbt;

import java.util.Arrays;

public final class ByteArrayTag implements Tag {
    private final byte[] data;
    public ByteArrayTag(byte[] data) { this.data = data; }
    public byte[] getAsArray() { return data; }
    public int size() { return data.length; }
    @Override public byte getId() { return TAG_BYTE_ARRAY; }
    @Override public Tag copy() { return new ByteArrayTag(data.clone()); }
    @Override public boolean equals(Object o) { return o instanceof ByteArrayTag a && Arrays.equals(a.data, data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
    /**
     * Prints elements without a suffix, e.g. [B;1,2], where the game prints [B;1B,2B].
     */
    @Override public String toString() { return "[B;" + Arrays.toString(data).replace("[", "").replace("]", "").replace(" ", "") + "]"; }
}
