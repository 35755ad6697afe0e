// Stand-in for the game's Utf8String helper (not served by any registry): VarInt byte length, then UTF-8 bytes, length-capped.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;

public class Utf8String {
    /**
     * Limits fail with IllegalStateException here and IllegalArgumentException in write, where the
     * game throws Netty's DecoderException and EncoderException.
     */
    public static String read(ByteBuf buf, int maxLength) {
        int maxBytes = maxLength * 3;
        int len = VarInt.read(buf);
        if (len > maxBytes) throw new IllegalStateException("String too long: " + len + " bytes, max " + maxBytes);
        if (len < 0) throw new IllegalStateException("Negative string length");
        if (len > buf.readableBytes()) throw new IllegalStateException("Not enough bytes for string: " + len);
        String s = buf.toString(buf.readerIndex(), len, StandardCharsets.UTF_8);
        buf.skipBytes(len);
        if (s.length() > maxLength) throw new IllegalStateException("String too long: " + s.length() + " > " + maxLength);
        return s;
    }

    public static void write(ByteBuf buf, CharSequence s, int maxLength) {
        if (s.length() > maxLength) throw new IllegalArgumentException("String too long: " + s.length() + " > " + maxLength);
        byte[] bytes = s.toString().getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) throw new IllegalArgumentException("String too long: " + bytes.length + " bytes");
        VarInt.write(buf, bytes.length);
        buf.writeBytes(bytes);
    }
}
