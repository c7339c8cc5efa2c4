/*
 * Tests the SIP message layer by parsing wire text, checking typed header accessors and then
 * writing the message back for a line-by-line comparison. writeBack and lines bring output and
 * expectation into the same shape. The start line stays first, the body stays last, and the header
 * lines in between are sorted, so header order does not matter. A further test builds a Digest
 * Authorization from a parsed 401 challenge, sends it through serialization and has ServerAuthUtil
 * verify it. The last test checks that a SipURL without a scheme prints with "sip:".
 */
package com.oblezo.sip.stack.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.oblezo.sip.stack.message.auth.DigestChallenge;
import com.oblezo.sip.stack.message.auth.DigestCredential;
import com.oblezo.sip.stack.message.auth.ServerAuthUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class SipMessageTest {

    /**
     * Uses compact header names (v, t, f, i, m, k, l) and two Contacts in one header line. The
     * expected write-back shows full names and one Contact per line.
     */
    private static final String REGISTER =
        "REGISTER sip:registrar.example.com SIP/2.0\r\n"
        + "v: SIP/2.0/UDP 10.0.0.5:5062;branch=z9hG4bKnashds7;rport\r\n"
        + "Max-Forwards: 70\r\n"
        + "t: \"Bob Smith\" <sip:bob@example.com>\r\n"
        + "f: \"Bob Smith\" <sip:bob@example.com>;tag=456248\r\n"
        + "i: 843817637684230@998sdasdh09\r\n"
        + "CSeq: 1826 REGISTER\r\n"
        + "m: <sip:bob@10.0.0.5:5062;transport=tcp>;expires=3600, <sip:bob@192.0.2.4>;expires=0\r\n"
        + "Expires: 7200\r\n"
        + "k: path, outbound\r\n"
        + "l: 0\r\n"
        + "\r\n";

    private static SipMessage parse(String wire) throws Exception {
        return SipMessage.parse(wire.getBytes("UTF-8"));
    }

    /** Parses every header and writes the message back: start line, header lines sorted, body last. */
    private static List<String> writeBack(SipMessage message) throws Exception {
        message.deepParsing();
        String text = message.toString();
        // end is the blank line that ends the headers. Text before it holds the start and header
        // lines; end + 4 skips the CRLFCRLF to reach the body, which is "" for REGISTER. With no
        // blank line, end is -1 and substring throws.
        int end = text.indexOf("\r\n\r\n");
        List<String> lines = new ArrayList<String>(Arrays.asList(text.substring(0, end).split("\r\n")));
        // The body is appended as the final element, so lines() leaves it out of the sort.
        lines.add(text.substring(end + 4));
        return lines(lines.toArray(new String[0]));
    }

    /**
     * Callers pass the start line first, then the header lines, then the body as the final
     * argument.
     */
    private static List<String> lines(String... lines) {
        List<String> list = new ArrayList<String>(Arrays.asList(lines));
        // subList is a view, so sorting it reorders the list in place, leaving element 0 and the
        // body alone. Fewer than two elements makes subList throw.
        Collections.sort(list.subList(1, list.size() - 1));
        return list;
    }

    @Test
    public void registerAndInviteAreParsedAndWrittenBack() throws Exception {
        SipRequest register = (SipRequest) parse(REGISTER);
        Contact[] contacts = register.getContacts();
        assertEquals(2, contacts.length);
        // Only the "expires=3600" parameter on the first Contact supplies this; the separate
        // Expires header is read at the next assertions.
        assertTrue(contacts[0].hasExpires());
        assertEquals(3600L, contacts[0].getExpires());
        assertEquals(0L, contacts[1].getExpires());
        // The Expires header (7200) is a separate value from the Contact expires parameters (3600
        // and 0).
        assertEquals(7200L, register.getExpires().getExpires());
        // The display name is returned without its surrounding quotes.
        assertEquals("Bob Smith", register.getFrom().getNameAddress().getDisplayName());
        assertEquals("456248", register.getFrom().getTag());
        assertEquals(1826L, register.getCSeq().getSequenceNumber());
        // The compact names come back as full names, and the one m: line becomes two Contact
        // lines. The "path, outbound" list prints as "path,outbound".
        assertEquals(lines(
            "REGISTER sip:registrar.example.com SIP/2.0",
            "Via: SIP/2.0/UDP 10.0.0.5:5062;branch=z9hG4bKnashds7;rport",
            "To: \"Bob Smith\" <sip:bob@example.com>",
            "From: \"Bob Smith\" <sip:bob@example.com>;tag=456248",
            "Call-ID: 843817637684230@998sdasdh09",
            "CSeq: 1826 REGISTER",
            "Contact: <sip:bob@10.0.0.5:5062;transport=tcp>;expires=3600",
            "Contact: <sip:bob@192.0.2.4>;expires=0",
            "Max-Forwards: 70",
            "Expires: 7200",
            "Supported: path,outbound",
            "Content-Length: 0",
            ""), writeBack(register));

        // Content-Length below is computed from this string, so the body length matches exactly.
        String sdp = "v=0\r\no=alice 2890844526 2890844526 IN IP4 pc33.example.com\r\ns=-\r\n"
            + "c=IN IP4 192.0.2.101\r\nt=0 0\r\nm=audio 49172 RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\n";
        SipRequest invite = (SipRequest) parse(
            "INVITE sip:0vf_123@f.uid.voip.example SIP/2.0\r\n"
            + "Via: SIP/2.0/UDP pc33.example.com;branch=z9hG4bK776asdhds\r\n"
            + "Via: SIP/2.0/TCP proxy.example.com:5061;branch=z9hG4bKa;received=192.0.2.1\r\n"
            + "To: <sip:0vf_123@f.uid.voip.example>\r\n"
            + "From: \"Alice \\\"A\\\"\" <sip:alice@example.com>;tag=1928301774\r\n"
            + "Call-ID: a84b4c76e66710@pc33.example.com\r\n"
            + "CSeq: 314159 INVITE\r\n"
            + "Contact: <sip:alice@pc33.example.com>\r\n"
            + "Record-Route: <sip:p1.example.com;lr>, <sip:p2.example.com;lr>\r\n"
            + "Allow: INVITE, ACK, CANCEL, BYE\r\n"
            + "c: application/sdp\r\n"
            + "l: " + sdp.length() + "\r\n"
            + "\r\n" + sdp);
        assertEquals("0vf_123", invite.getRequestURL().getUserName());
        // Index 1 is the second Via in received order, the TCP hop.
        assertEquals("z9hG4bKa", invite.getVias()[1].getBranch());
        // The one Record-Route line splits into two entries; [1] is the p2 route.
        assertEquals("p2.example.com", invite.getRecordRoutes()[1].getNameAddress().getAddress().getHost());
        assertEquals(sdp, invite.getBodyAsString());
        // Unlike Contact, Record-Route and Allow print as one line with the entries joined by
        // commas without blanks. The escaped quotes in From's display name print unchanged.
        assertEquals(lines(
            "INVITE sip:0vf_123@f.uid.voip.example SIP/2.0",
            "Via: SIP/2.0/UDP pc33.example.com;branch=z9hG4bK776asdhds",
            "Via: SIP/2.0/TCP proxy.example.com:5061;branch=z9hG4bKa;received=192.0.2.1",
            "To: <sip:0vf_123@f.uid.voip.example>",
            "From: \"Alice \\\"A\\\"\" <sip:alice@example.com>;tag=1928301774",
            "Call-ID: a84b4c76e66710@pc33.example.com",
            "CSeq: 314159 INVITE",
            "Contact: <sip:alice@pc33.example.com>",
            "Record-Route: <sip:p1.example.com;lr>,<sip:p2.example.com;lr>",
            "Allow: INVITE,ACK,CANCEL,BYE",
            "Content-Type: application/sdp",
            "Content-Length: " + sdp.length(),
            sdp), writeBack(invite));
    }

    /** 401 answered as RegistrationClient does; the digest check is the one that accepts RFC 2617's worked example. */
    @Test
    public void challengeIsAnsweredWithDigestAuthorization() throws Exception {
        // The challenge offers qop "auth,auth-int"; the credential checked below uses "auth".
        String challenge = "realm=\"testrealm@host.com\", qop=\"auth,auth-int\", "
            + "nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\", opaque=\"5ccae9def942d440d1994483c5976ee6\"";
        SipResponse unauthorized = (SipResponse) parse(
            "SIP/2.0 401 Unauthorized\r\n"
            + "To: <sip:bob@example.com>;tag=99\r\n"
            + "From: <sip:bob@example.com>;tag=456248\r\n"
            + "Call-ID: 843817637684230@998sdasdh09\r\n"
            + "CSeq: 1826 REGISTER\r\n"
            + "WWW-Authenticate: Digest " + challenge + "\r\n"
            + "\r\n");

        // The clone carries the credentials, so the request being resent is a copy.
        SipRequest register = (SipRequest) parse(REGISTER).clone();
        DigestChallenge digest = (DigestChallenge) unauthorized.getWWWAuthenticate(true).getChallenge();
        // The credential is built from the request, the parsed Digest challenge, a user name and a
        // password.
        register.addHeader(new Authorization(new DigestCredential(register, digest, "Mufasa", "Circle Of Life")), true);

        // Serialising and reparsing checks that the Authorization header survives the wire format,
        // not just the in-memory object.
        SipRequest received = (SipRequest) SipMessage.parse(register.getMessageAsBytes());
        DigestCredential credential = (DigestCredential) received.getAuthorization(true).getCredential();
        assertEquals("Mufasa", credential.getUserName());
        // The digest uri is the REGISTER Request-URI.
        assertEquals("sip:registrar.example.com", credential.getUri());
        assertEquals("auth", credential.getQop());
        // nc is eight hex digits; 00000001 marks the first use of the nonce.
        assertEquals("00000001", credential.getNc());
        // opaque is echoed unchanged from the challenge.
        assertEquals("5ccae9def942d440d1994483c5976ee6", credential.getOpaque());
        assertTrue(ServerAuthUtil.checkCredential(received, credential, "Circle Of Life"));
        // Only the case of one letter differs, so the password must match exactly.
        assertFalse(ServerAuthUtil.checkCredential(received, credential, "Circle of Life"));

        // the same digest check accepts RFC 2617's worked example (3.5)
        SipRequest rfc = (SipRequest) parse(
            "GET sip:host.com SIP/2.0\r\n"
            + "To: <sip:Mufasa@host.com>\r\nFrom: <sip:Mufasa@host.com>;tag=1\r\n"
            + "Call-ID: rfc2617\r\nCSeq: 1 GET\r\n"
            + "Authorization: Digest username=\"Mufasa\", realm=\"testrealm@host.com\", "
            + "nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\", uri=\"/dir/index.html\", qop=auth, nc=00000001, "
            + "cnonce=\"0a4f113b\", response=\"6629fae49393a05397450978507c4ef1\", "
            + "opaque=\"5ccae9def942d440d1994483c5976ee6\"\r\n"
            + "\r\n");
        // The check passes even though the credential's uri "/dir/index.html" differs from the
        // Request-URI "sip:host.com".
        assertTrue(ServerAuthUtil.checkCredential(rfc,
            (DigestCredential) rfc.getAuthorization(true).getCredential(), "Circle Of Life"));
    }

    /** The app's call address has no scheme; the INVITE's Request-URI must still be a sip: URI. */
    @Test
    public void sipUrlWithoutSchemeIsPrintedWithSip() throws Exception {
        SipRequest invite = new SipRequest();
        invite.setMethod("INVITE");
        // The address has no scheme, as the method's doc comment says the app's call address does.
        invite.setRequestURL(new SipURL("0vf_123@f.uid.voip.example"));
        // getStartLine adds "sip:" in front of the scheme-less Request-URI.
        assertEquals("INVITE sip:0vf_123@f.uid.voip.example SIP/2.0", invite.getStartLine());

        // a URL changed after being printed prints the change
        SipURL url = new SipURL("registrar.example.com");
        assertEquals("sip:registrar.example.com", url.toString());
        // Changing the user after the first toString must show up in the next one, so the printed
        // form is not fixed at first use.
        url.setUserName("bob");
        assertEquals("sip:bob@registrar.example.com", url.toString());
    }
}
