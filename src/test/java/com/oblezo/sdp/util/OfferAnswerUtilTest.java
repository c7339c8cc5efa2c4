/*
 * Checks OfferAnswerUtil's offer/answer steps with the audio codecs iLBC (114, mode=30), PCMU (0)
 * and PCMA (8) and DTMF telephone-event (101). One test writes an offer to exact SDP text and
 * parses it back unchanged. Another shows an answer keeps only codecs common with the peer's offer
 * and is null when no audio codec matches. The last feeds answers to a zero-host hold offer and to
 * an active offer through useAnswerSdp, checking which UsingCodec lists get filled.
 */
package com.oblezo.sdp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.oblezo.sdp.SDP;

/**
 * Offer/answer as com.oblezo.miniphone.Phone and Session drive it, with the
 * codecs that SIPAdapter.setCodecs configures.
 */
public class OfferAnswerUtilTest {

    /**
     * An empty list for the codec list the tests leave unused; the offer text shows a single
     * m=audio line.
     */
    private static final List<SupportedCodec> NONE = new ArrayList<SupportedCodec>();

    private static List<SupportedCodec> audioCodecs() {
        // Given lowercase, the name is written as "iLBC" in the expected offer text.
        SupportedCodec ilbc = new SupportedCodec("ilbc/8000", 114);
        ilbc.setFmtp("mode=30");
        // List order sets the payload order in the m-line, 114 0 8, with the DTMF type 101
        // appended after.
        return Arrays.asList(ilbc, new SupportedCodec("PCMU/8000", 0), new SupportedCodec("PCMA/8000", 8));
    }

    private static List<SupportedCodec> dtmfCodecs() {
        SupportedCodec dtmf = new SupportedCodec("telephone-event/8000", 101);
        dtmf.setFmtp("0-15");
        return Arrays.asList(dtmf);
    }

    /** offer as Session.sdp_buildOffer builds it */
    private static SDP offer(boolean active) throws Exception {
        return OfferAnswerUtil.buildOfferSdp("10.0.0.1", audioCodecs(), dtmfCodecs(), 40000,
                OfferAnswerUtil.getSendRecvMode(active, active), NONE, 40002, null, 1000L, 2000L);
    }

    private static SDP sdp(String... lines) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            // SDP lines end in CRLF, matching what write produces.
            sb.append(line).append("\r\n");
        }
        SDP sdp = new SDP();
        sdp.read(sb.toString().getBytes("UTF-8"));
        return sdp;
    }

    @Test
    public void offerForConfiguredCodecsIsWrittenAndParsedBack() throws Exception {
        byte[] body = offer(true).write();
        String expected = "v=0\r\no=- 1000 2000 IN IP4 10.0.0.1\r\ns=-\r\nc=IN IP4 10.0.0.1\r\nt=0 0\r\n"
                + "m=audio 40000 RTP/AVP 114 0 8 101\r\n"
                + "a=rtpmap:114 iLBC/8000\r\na=fmtp:114 mode=30\r\n"
                + "a=rtpmap:0 PCMU/8000\r\na=rtpmap:8 PCMA/8000\r\n"
                + "a=rtpmap:101 telephone-event/8000\r\na=fmtp:101 0-15\r\n"
                + "a=sendrecv\r\n";
        assertEquals(expected, new String(body, "UTF-8"));

        SDP parsed = new SDP();
        parsed.read(body);
        // The version 2000 passed to buildOfferSdp comes back from the parsed o= line.
        assertEquals(2000L, parsed.getOrigin().getSessionVersion());
        assertEquals("mode=30", SDPConvert.searchAttr(parsed.getMediaDescription(0), parsed, "fmtp", "114"));
        // Writing the parsed SDP yields the same text, so reading loses nothing.
        assertEquals(expected, new String(parsed.write(), "UTF-8"));
    }

    @Test
    public void answerKeepsCommonCodecOrIsNullWithoutOne() throws Exception {
        List<UsingCodec> audio = new ArrayList<UsingCodec>();
        List<UsingCodec> dtmf = new ArrayList<UsingCodec>();
        // Of the peer's 18, 8 and 101, only 8 and 101 are in our configured lists.
        SDP pcmaAndG729 = sdp("v=0", "o=peer 7 7 IN IP4 10.0.0.2", "s=call", "c=IN IP4 10.0.0.2", "t=0 0",
                "m=audio 5004 RTP/AVP 18 8 101", "a=rtpmap:101 telephone-event/8000", "a=fmtp:101 0-15");
        // The audio and dtmf lists are outputs that buildAnswerSdp fills with the codecs it keeps.
        SDP answer = OfferAnswerUtil.buildAnswerSdp(pcmaAndG729, "10.0.0.1", audioCodecs(), dtmfCodecs(), 40000, null,
                NONE, 40002, null, audio, dtmf, new ArrayList<UsingCodec>(), 1000L, 2001L);

        // Payload 18 is dropped, and the kept 8 and 101 stay in the peer's order, on our port
        // 40000.
        assertEquals("audio 40000 RTP/AVP 8 101", answer.getMediaDescription(0).getMediaAnnouncement().toString());
        assertEquals(1, audio.size());
        UsingCodec pcma = audio.get(0);
        assertEquals("PCMA/8000", pcma.getFullMimeName());
        assertEquals(8, pcma.getSendPt());
        // The remote end comes from the peer's c= address and m= port.
        assertEquals("10.0.0.2:5004", pcma.getRemoteHost() + ":" + pcma.getRemotePort());
        assertEquals(101, dtmf.get(0).getSendPt());

        SDP g729Only = sdp("v=0", "o=peer 7 8 IN IP4 10.0.0.2", "s=call", "c=IN IP4 10.0.0.2", "t=0 0",
                "m=audio 5004 RTP/AVP 18 101", "a=rtpmap:101 telephone-event/8000");
        audio.clear();
        dtmf.clear();
        // With only 18 and DTMF offered, no audio codec matches, so the answer is null and, after
        // the clear, the lists stay empty.
        assertNull(OfferAnswerUtil.buildAnswerSdp(g729Only, "10.0.0.1", audioCodecs(), dtmfCodecs(), 40000, null,
                NONE, 40002, null, audio, dtmf, new ArrayList<UsingCodec>(), 1000L, 2002L));
        assertTrue(audio.isEmpty() && dtmf.isEmpty());
    }

    @Test
    public void heldAnswerGivesNoUsingCodecsAndResumedAnswerGivesThemAgain() throws Exception {
        OfferAnswerUtil.setZeroHostHold(true); // as SIPAdapter sets it through Phone
        SDP holdOffer = offer(false);
        String text = new String(holdOffer.write(), "UTF-8");
        assertTrue(text.contains("c=IN IP4 0.0.0.0\r\n") && text.endsWith("a=inactive\r\n"));

        List<UsingCodec> audio = new ArrayList<UsingCodec>();
        List<UsingCodec> dtmf = new ArrayList<UsingCodec>();
        SDP heldAnswer = sdp("v=0", "o=peer 7 9 IN IP4 10.0.0.2", "s=call", "c=IN IP4 10.0.0.2", "t=0 0",
                "m=audio 5004 RTP/AVP 0 101", "a=rtpmap:101 telephone-event/8000", "a=inactive");
        // The answer is accepted (true) yet gives no codecs because it is inactive.
        assertTrue(OfferAnswerUtil.useAnswerSdp(holdOffer, heldAnswer, audio, dtmf, new ArrayList<UsingCodec>()));
        assertTrue(audio.isEmpty() && dtmf.isEmpty());

        SDP resumedAnswer = sdp("v=0", "o=peer 7 10 IN IP4 10.0.0.2", "s=call", "c=IN IP4 10.0.0.2", "t=0 0",
                "m=audio 5004 RTP/AVP 0 101", "a=rtpmap:101 telephone-event/8000", "a=ptime:20");
        assertTrue(OfferAnswerUtil.useAnswerSdp(offer(true), resumedAnswer, audio, dtmf, new ArrayList<UsingCodec>()));
        assertEquals(1, audio.size());
        assertEquals("PCMU 0 10.0.0.1:40000 sendrecv 20", audio.get(0).getMime() + " " + audio.get(0).getSendPt() + " "
                + audio.get(0).getLocalHost() + ":" + audio.get(0).getLocalPort() + " "
                + OfferAnswerUtil.getSendRecvMode(audio.get(0).getReceive(), audio.get(0).getSend()) + " "
                + audio.get(0).getSendPTime());
        assertEquals(1, dtmf.size());
    }
}
