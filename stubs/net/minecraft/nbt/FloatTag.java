// Stand-in for Minecraft 1.21.1: float NBT tag (FloatTag).
package net.minecraft.nbt;

public final class FloatTag extends NumericTag {
    private final float value;
    private FloatTag(float value) { this.value = value; }
    public static FloatTag valueOf(float value) { return new FloatTag(value); }
    @Override public byte getId() { return TAG_FLOAT; }
    @Override public Number getAsNumber() { return value; }
    @Override public String toString() { return value + "f"; }
}
