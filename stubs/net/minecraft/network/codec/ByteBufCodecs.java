// Stand-in for Minecraft 1.21.1: the basic buffer codecs (ByteBufCodecs).
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class ByteBufCodecs {
    private ByteBufCodecs() {}

    public static final StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    public static final StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(ByteBufCodecs::writeVarInt, ByteBufCodecs::readVarInt);
    public static final StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(32767);

    // 7 bits per byte, low groups first; the high bit says another byte follows.
    public static void writeVarInt(ByteBuf buf, int v) {
        while ((v & ~0x7F) != 0) { buf.writeByte(v & 0x7F | 0x80); v >>>= 7; }
        buf.writeByte(v);
    }
    public static int readVarInt(ByteBuf buf) {
        int v = 0, shift = 0;
        byte b;
        do {
            if (shift >= 35) throw new IllegalStateException("VarInt too big");
            b = buf.readByte();
            v |= (b & 0x7F) << shift;
            shift += 7;
        } while ((b & 0x80) != 0);
        return v;
    }

    /**
     * Failures throw IllegalArgumentException when writing and IllegalStateException when reading,
     * while the game throws Netty's EncoderException and DecoderException, so handlers for those
     * miss these.
     */
    public static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return StreamCodec.of((buf, s) -> {
            if (s.length() > maxLength) throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
            byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
            writeVarInt(buf, bytes.length);
            buf.writeBytes(bytes);
        }, buf -> {
            int n = readVarInt(buf);
            if (n < 0 || n > maxLength * 3) throw new IllegalStateException("The received encoded string buffer length is not valid: " + n);
            byte[] bytes = new byte[n];
            buf.readBytes(bytes);
            String s = new String(bytes, StandardCharsets.UTF_8);
            if (s.length() > maxLength) throw new IllegalStateException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
            return s;
        });
    }

    public static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() { return list(Integer.MAX_VALUE); }
    // A count, then the elements; a count above max is rejected on both sides.
    public static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int max) {
        // As with strings, these exception types differ from the game's EncoderException and
        // DecoderException.
        return element -> StreamCodec.of((buf, list) -> {
            if (list.size() > max) throw new IllegalArgumentException("List too big: " + list.size() + " > " + max);
            writeVarInt(buf, list.size());
            for (V v : list) element.encode(buf, v);
        }, buf -> {
            int n = readVarInt(buf);
            if (n < 0 || n > max) throw new IllegalStateException(n + " elements exceeded max size of: " + max);
            List<V> out = new ArrayList<>(Math.min(n, 65536));
            for (int i = 0; i < n; i++) out.add(element.decode(buf));
            return out;
        });
    }
}
