// Stand-in for Minecraft 1.21.1: the binary NBT format, plain and gzip-compressed (NbtIo).
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {}

    public static CompoundTag readCompressed(InputStream in, NbtAccounter accounter) throws IOException {
        return read(new DataInputStream(new BufferedInputStream(new GZIPInputStream(in))), accounter);
    }
    public static CompoundTag readCompressed(Path file, NbtAccounter accounter) throws IOException {
        try (InputStream in = Files.newInputStream(file)) { return readCompressed(in, accounter); }
    }
    public static void writeCompressed(CompoundTag tag, OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(out)));
        write(tag, data);
        data.close();
    }
    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        try (OutputStream out = Files.newOutputStream(file)) { writeCompressed(tag, out); }
    }

    // A named root: type byte, (empty) name, then the payload.
    public static CompoundTag read(DataInput in, NbtAccounter accounter) throws IOException {
        // The accounter argument goes unused; the game charges each tag's bytes against it and
        // throws once its quota is exceeded.
        byte type = in.readByte();
        if (type != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag");
        in.readUTF();
        return (CompoundTag) readPayload(in, type, 0);
    }
    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("");
        writePayload(tag, out);
    }

    static Tag readPayload(DataInput in, byte type, int depth) throws IOException {
        if (depth > 512) throw new IOException("Tried to read NBT tag with too high complexity");
        switch (type) {
            case Tag.TAG_END: return EndTag.INSTANCE;
            case Tag.TAG_BYTE: return ByteTag.valueOf(in.readByte());
            case Tag.TAG_SHORT: return ShortTag.valueOf(in.readShort());
            case Tag.TAG_INT: return IntTag.valueOf(in.readInt());
            case Tag.TAG_LONG: return LongTag.valueOf(in.readLong());
            case Tag.TAG_FLOAT: return FloatTag.valueOf(in.readFloat());
            case Tag.TAG_DOUBLE: return DoubleTag.valueOf(in.readDouble());
            case Tag.TAG_STRING: return StringTag.valueOf(in.readUTF());
            case Tag.TAG_BYTE_ARRAY: { byte[] a = new byte[in.readInt()]; in.readFully(a); return new ByteArrayTag(a); }
            case Tag.TAG_INT_ARRAY: { int[] a = new int[in.readInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readInt(); return new IntArrayTag(a); }
            case Tag.TAG_LONG_ARRAY: { long[] a = new long[in.readInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readLong(); return new LongArrayTag(a); }
            case Tag.TAG_LIST: {
                byte el = in.readByte();
                int n = in.readInt();
                ListTag list = new ListTag();
                for (int i = 0; i < n; i++) list.add(readPayload(in, el, depth + 1));
                return list;
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag c = new CompoundTag();
                for (byte t; (t = in.readByte()) != Tag.TAG_END; ) {
                    String key = in.readUTF();
                    c.put(key, readPayload(in, t, depth + 1));
                }
                return c;
            }
            default: throw new IOException("Invalid tag id: " + type);
        }
    }

    static void writePayload(Tag tag, DataOutput out) throws IOException {
        if (tag instanceof NumericTag n) {
            switch (tag.getId()) {
                case Tag.TAG_BYTE -> out.writeByte(n.getAsByte());
                case Tag.TAG_SHORT -> out.writeShort(n.getAsShort());
                case Tag.TAG_INT -> out.writeInt(n.getAsInt());
                case Tag.TAG_LONG -> out.writeLong(n.getAsLong());
                case Tag.TAG_FLOAT -> out.writeFloat(n.getAsFloat());
                default -> out.writeDouble(n.getAsDouble());
            }
        } else if (tag instanceof StringTag s) {
            out.writeUTF(s.getAsString());
        } else if (tag instanceof ByteArrayTag a) {
            out.writeInt(a.size()); out.write(a.getAsArray());
        } else if (tag instanceof IntArrayTag a) {
            out.writeInt(a.size()); for (int v : a.getAsArray()) out.writeInt(v);
        } else if (tag instanceof LongArrayTag a) {
            out.writeInt(a.size()); for (long v : a.getAsArray()) out.writeLong(v);
        } else if (tag instanceof ListTag l) {
            out.writeByte(l.isEmpty() ? Tag.TAG_END : l.getElementType());
            out.writeInt(l.size());
            for (Tag t : l) writePayload(t, out);
        } else if (tag instanceof CompoundTag c) {
            for (String key : c.getAllKeys()) {
                Tag t = c.get(key);
                out.writeByte(t.getId());
                out.writeUTF(key);
                writePayload(t, out);
            }
            out.writeByte(Tag.TAG_END);
        }
    }
}
