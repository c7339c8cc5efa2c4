/*
 * Checks that MVUri splits a SIP URI into scheme, user, host, port and parameters, and that its
 * printed form parses back to an equal URI.
 */
package com.oblezo.uri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MVUriTest {

    @Test
    public void parsesSipUriWithUserPortAndParameters() throws Exception {
        MVUri uri = new MVUri("sip:alice@127.0.0.1:5070;transport=tcp;lr");
        assertEquals("sip", uri.getProtocol());
        assertEquals("alice", uri.getUserName());
        assertEquals("127.0.0.1", uri.getHost());
        assertEquals(5070, uri.getPort());
        assertEquals("tcp", uri.getTransport());
        assertTrue(uri.hasParameter("lr"));
        // "lr" is a flag with no "=value": hasParameter is true while getParameter gives null.
        assertNull(uri.getParameter("lr"));
        // Round trip: printing and reparsing must give an equal MVUri.
        assertEquals(uri, new MVUri(uri.toString()));
    }
}
