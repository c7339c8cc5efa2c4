/*
 * Parses a MESSAGE request whose Alert-Info and Reason values hold commas inside angle brackets
 * and inside a quoted parameter, and checks that only the top-level comma splits a list. It also
 * checks that a Content-Type without a subtype is rejected.
 */
package com.oblezo.sip.stack.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.oblezo.sip.stack.SipException;

import org.junit.Test;

public class HeaderListTest {

    /** A list splits at top-level commas only, not inside a <uri> or a quoted parameter; Content-Type must be type/subtype. */
    @Test
    public void listsSplitOnlyAtTopLevelCommas() throws Exception {
        SipMessage message = SipMessage.parse((
            "MESSAGE sip:bob@example.com SIP/2.0\r\n"
            + "To: <sip:bob@example.com>\r\nFrom: <sip:alice@example.com>;tag=1\r\n"
            + "Call-ID: list\r\nCSeq: 1 MESSAGE\r\n"
            + "Alert-Info: <http://x.example/a,b.wav>;appearance=1 , <http://y.example/r.wav>\r\n"
            + "Reason: SIP;cause=480;text=\"Busy, later\"\r\n"
            + "\r\n").getBytes("UTF-8"));

        // The Alert-Info header holds two comma-separated entries; one object is expected per
        // top-level entry.
        AlertInfo[] alerts = message.getAlertInfos();
        assertEquals(2, alerts.length);
        // The comma in "a,b.wav" stays inside the first body. The blanks around the separating
        // comma ("appearance=1 , <") are trimmed from both bodies.
        assertEquals("<http://x.example/a,b.wav>;appearance=1", alerts[0].getBody());
        assertEquals("<http://y.example/r.wav>", alerts[1].getBody());
        // "Busy, later" is quoted, so its comma does not start a second Reason.
        assertEquals(1, message.getReasons().length);
        // The parameter value comes back with its quotes kept.
        assertEquals("\"Busy, later\"", message.getReason(true).getParameter("text"));

        try {
            // "sdp" has no "/subtype" part, so the constructor must throw SipException.
            new ContentType("sdp");
            fail("Content-Type without subtype accepted");
        } catch (SipException expected) {
        }
    }
}
