// Stand-in for Minecraft 1.21.1: NBT as a codec data format (NbtOps).
package net.minecraft.nbt;

import com.mojang.serialization.DynamicOps;

/**
 * Empty here; the game's NbtOps converts every tag kind.
 */
public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {}
}
