/*
 * Decodes Base64 lazily. read() refills a three-byte buffer one four-character group at a time
 * through decodeGroup, and the bulk read and available() are built on that buffer. Once '=' or the
 * end of input sets eof, no more input is read, so a short final group ends the data.
 */
package com.oblezo.sip.stack.message.auth;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream which decodes the Base64 text read from the underlying stream.
 * Characters outside the Base64 alphabet (line breaks, spaces) are skipped;
 * '=' padding or the end of the underlying stream ends the data.
 */
public class Base64DecoderStream extends FilterInputStream {

    private final byte[] decoded = new byte[3];
    private int decodedSize;
    private int decodedPos;
    private boolean eof;

    public Base64DecoderStream(InputStream in) {
        super(in);
    }

    @Override
    public int read() throws IOException {
        if (decodedPos == decodedSize) {
            decodeGroup();
            // An empty buffer right after a refill means no more data, so -1 is returned.
            if (decodedSize == 0) {
                return -1;
            }
        }
        return decoded[decodedPos++] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = 0;
        while (n < len) {
            int c = read();
            if (c < 0) {
                break;
            }
            b[off + n++] = (byte)c;
        }
        // Returns -1 only when bytes were asked for and none came; a zero-length request returns
        // 0.
        return n == 0 && len > 0 ? -1 : n;
    }

    @Override
    public int available() throws IOException {
        // Counts only bytes already decoded, not those the underlying stream could still supply.
        return decodedSize - decodedPos;
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    private void decodeGroup() throws IOException {
        decodedSize = 0;
        decodedPos = 0;
        int bits = 0;
        int chars = 0;
        while (!eof && chars < 4) {
            int c = in.read();
            if (c < 0 || c == '=') {
                eof = true;
            } else {
                int v = value(c);
                if (v >= 0) {
                    bits = (bits << 6) | v;
                    chars++;
                }
            }
        }
        // 2 chars -> 1 byte, 3 chars -> 2 bytes, 4 chars -> 3 bytes
        bits <<= 6 * (4 - chars);
        // Each group gives one byte fewer than its character count. Three characters give 18 bits,
        // shifted by 6 to fill 24, and two bytes come from the top; a lone character gives none.
        int n = chars == 0 ? 0 : chars - 1;
        for (int i = 0; i < n; i++) {
            // Byte i takes bits 23-16, then 15-8, then 7-0 of the 24-bit group; the cast keeps the
            // low 8 bits.
            decoded[i] = (byte)(bits >> (16 - 8 * i));
        }
        decodedSize = n;
    }

    private static int value(int c) {
        if (c >= 'A' && c <= 'Z') return c - 'A';
        if (c >= 'a' && c <= 'z') return c - 'a' + 26;
        if (c >= '0' && c <= '9') return c - '0' + 52;
        if (c == '+') return 62;
        if (c == '/') return 63;
        // Any other character, such as a line break, gives -1 and is skipped by decodeGroup.
        return -1;
    }
}
