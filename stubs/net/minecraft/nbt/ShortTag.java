// Stand-in for Minecraft 1.21.1: short NBT tag (ShortTag).
package net.minecraft.nbt;

public final class ShortTag extends NumericTag {
    private final short value;
    private ShortTag(short value) { this.value = value; }
    /**
     * A new tag on every call here, while the game reuses cached tags for small values.
     */
    public static ShortTag valueOf(short value) { return new ShortTag(value); }
    @Override public byte getId() { return TAG_SHORT; }
    @Override public Number getAsNumber() { return value; }
    @Override public String toString() { return value + "s"; }
}
