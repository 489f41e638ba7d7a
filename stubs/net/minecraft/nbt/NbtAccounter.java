// Stand-in for Minecraft 1.21.1: the NBT read size limit (NbtAccounter); only the unlimited one is used.
package net.minecraft.nbt;

public final class NbtAccounter {
    private NbtAccounter() {}
    public static NbtAccounter unlimitedHeap() { return new NbtAccounter(); }
}
