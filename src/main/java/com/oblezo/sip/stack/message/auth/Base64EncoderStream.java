package com.oblezo.sip.stack.message.auth;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream which writes the Base64 encoding (RFC 2045 alphabet, no line breaks)
 * of the bytes written to it.
 * <p>
 * flush() writes the pending bytes of an incomplete 3-byte group with '=' padding,
 * so the encoded text is complete after flush() even if the stream is never closed.
 */
public class Base64EncoderStream extends FilterOutputStream {

    static final char[] ALPHABET =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    private final byte[] group = new byte[3];
    private int groupSize;

    public Base64EncoderStream(OutputStream out) {
        super(out);
    }

    @Override
    public void write(int b) throws IOException {
        group[groupSize++] = (byte)b;
        if (groupSize == 3) {
            encodeGroup();
        }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        for (int i = 0; i < len; i++) {
            write(b[off + i]);
        }
    }

    /** Writes the pending bytes (with padding) and flushes the underlying stream */
    @Override
    public void flush() throws IOException {
        if (groupSize > 0) {
            encodeGroup();
        }
        out.flush();
    }

    private void encodeGroup() throws IOException {
        int n = groupSize;
        int bits = (group[0] & 0xff) << 16;
        if (n > 1) bits |= (group[1] & 0xff) << 8;
        if (n > 2) bits |= group[2] & 0xff;
        out.write(ALPHABET[(bits >> 18) & 0x3f]);
        out.write(ALPHABET[(bits >> 12) & 0x3f]);
        out.write(n > 1 ? ALPHABET[(bits >> 6) & 0x3f] : '=');
        out.write(n > 2 ? ALPHABET[bits & 0x3f] : '=');
        groupSize = 0;
    }
}
