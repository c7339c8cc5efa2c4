package com.oblezo.sip.stack.message.util;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Growable byte array used to build and read SIP messages
 * (it is not java.nio.ByteBuffer).
 */
public class ByteBuffer {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private byte[] buf;
    private int count;

    public ByteBuffer(int initialSize) {
        buf = new byte[initialSize > 0 ? initialSize : 16];
    }

    private void ensureCapacity(int minCapacity) {
        if (minCapacity > buf.length) {
            buf = Arrays.copyOf(buf, Math.max(buf.length * 2, minCapacity));
        }
    }

    public void write(int b) {
        ensureCapacity(count + 1);
        buf[count++] = (byte)b;
    }

    public void write(byte[] b) {
        ensureCapacity(count + b.length);
        System.arraycopy(b, 0, buf, count, b.length);
        count += b.length;
    }

    public void writeUTF8(String s) {
        write(s.getBytes(UTF8));
    }

    public void writeTo(OutputStream os) throws IOException {
        os.write(buf, 0, count);
    }

    /** Internal array; only the first size() bytes are valid */
    public byte[] buffer() {
        return buf;
    }

    public int size() {
        return count;
    }

    public void reset() {
        count = 0;
    }

    /** Copy of the content, exactly size() bytes long */
    public byte[] getTrimArray() {
        return Arrays.copyOf(buf, count);
    }

    public String readUTF8(int offset, int length) {
        return new String(buf, offset, length, UTF8);
    }

    public String readUTF8() {
        return readUTF8(0, count);
    }
}
