// Stand-in for Minecraft 1.21.1: a Netty buffer with the game's helpers (FriendlyByteBuf).
// It is a duplicate of the wrapped buffer: same bytes, its own read and write indices.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.buffer.DuplicatedByteBuf;
import java.io.IOException;
import java.io.UncheckedIOException;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.codec.ByteBufCodecs;

@SuppressWarnings("deprecation")
public class FriendlyByteBuf extends DuplicatedByteBuf {
    public FriendlyByteBuf(ByteBuf source) { super(source); }

    public FriendlyByteBuf writeVarInt(int v) { ByteBufCodecs.writeVarInt(this, v); return this; }
    public int readVarInt() { return ByteBufCodecs.readVarInt(this); }
    public FriendlyByteBuf writeUtf(String s) { ByteBufCodecs.STRING_UTF8.encode(this, s); return this; }
    public String readUtf() { return ByteBufCodecs.STRING_UTF8.decode(this); }
    public FriendlyByteBuf writeBlockPos(BlockPos pos) { writeLong(pos.asLong()); return this; }
    public BlockPos readBlockPos() { return BlockPos.of(readLong()); }

    // A presence byte, then the compound in the binary NBT format.
    public FriendlyByteBuf writeNbt(CompoundTag tag) {
        // The game writes no presence byte: a null tag goes out as an end tag and a compound has
        // no root name, so these bytes differ from its format.
        writeBoolean(tag != null);
        if (tag != null) {
            try { NbtIo.write(tag, new ByteBufOutputStream(this)); } catch (IOException e) { throw new UncheckedIOException(e); }
        }
        return this;
    }
    public CompoundTag readNbt() {
        if (!readBoolean()) return null;
        // No size quota here, while the game's readNbt() limits the read to 2 MiB.
        try { return NbtIo.read(new ByteBufInputStream(this), NbtAccounter.unlimitedHeap()); } catch (IOException e) { throw new UncheckedIOException(e); }
    }
}
