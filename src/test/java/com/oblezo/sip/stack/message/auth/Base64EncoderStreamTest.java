package com.oblezo.sip.stack.message.auth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.oblezo.sip.stack.transport.TransportManager;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Base64;

import org.junit.Test;

public class Base64EncoderStreamTest {

    /** Callers only flush() the encoder, never close() it: the text must be complete after flush(). */
    @Test
    public void encodedTextIsCompleteAfterFlush() throws Exception {
        InetAddress host = InetAddress.getByName("192.168.1.255");
        String branch = TransportManager.generateUniqueBranch(host);
        assertTrue(branch, branch.startsWith("z9hG4bK"));
        // Drops the 7-character "z9hG4bK" prefix and everything from the last '-' on, leaving only
        // the Base64 part.
        String encoded = branch.substring(7, branch.lastIndexOf('-'));
        // The decoder expects '/' where the branch text has '_'.
        byte[] decoded = Base64.getDecoder().decode(encoded.replace('_', '/'));
        assertEquals(9, decoded.length); // address + 5 bytes of time
        assertArrayEquals(host.getAddress(), Arrays.copyOf(decoded, 4));

        // a partial last group is padded on flush() (RFC 2617 section 2 example)
        assertEquals("QWxhZGRpbjpvcGVuIHNlc2FtZQ==", Base64Utility.encode("Aladdin:open sesame"));
        assertEquals("Aladdin:open sesame", Base64Utility.decode("QWxhZGRpbjpvcGVuIHNlc2FtZQ=="));
    }
}
