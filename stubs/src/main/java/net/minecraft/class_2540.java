// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/** A packet buffer: bytes written at the end, read from a read index. Ints are big-endian; var-ints use 7 bits a byte. */
public class class_2540 {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private byte[] data = new byte[0];
    private int readIndex;

    private int readByte() {
        if (data.length != out.size()) data = out.toByteArray();
        if (readIndex >= data.length) throw new IndexOutOfBoundsException("read past the end of the buffer");
        return data[readIndex++] & 0xFF;
    }

    public class_2540 method_53002(int value) {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
        return this;
    }

    public int readInt() {
        return (readByte() << 24) | (readByte() << 16) | (readByte() << 8) | readByte();
    }

    public class_2540 method_10804(int value) {
        while ((value & ~0x7F) != 0) {
            out.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write(value);
        return this;
    }

    public int method_10816() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            int b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IllegalStateException("var-int too long");
    }

    public class_2540 method_52964(boolean value) {
        out.write(value ? 1 : 0);
        return this;
    }

    public boolean readBoolean() {
        return readByte() != 0;
    }

    @Override
    public String toString() {
        return "class_2540" + Arrays.toString(out.toByteArray());
    }
}
