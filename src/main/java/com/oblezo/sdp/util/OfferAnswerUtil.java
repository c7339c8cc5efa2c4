package com.oblezo.sdp.util;

import java.util.ArrayList;
import java.util.List;

import com.oblezo.sdp.Attribute;
import com.oblezo.sdp.ConnectionInfo;
import com.oblezo.sdp.MediaAnnouncement;
import com.oblezo.sdp.MediaDescription;
import com.oblezo.sdp.Origin;
import com.oblezo.sdp.SDP;
import com.oblezo.sdp.SDPException;
import com.oblezo.sdp.TimeDescription;

/**
 * SDP offer/answer (RFC 3264) for RTP audio, DTMF (telephone-event) and video:
 * builds an offer from the supported codecs, builds an answer to a received
 * offer, reads an answer to our offer, and gives the codecs in use.
 * <p>
 * Full mime names have the form <code>name/clockRate[/channels][;param]</code>,
 * e.g. <code>"iLBC/8000;fmtp=mode=30"</code>.
 * <p>
 * A held stream (inactive, or with host 0.0.0.0 or port 0) gives no codecs in use.
 * With zero host hold our side of a stream that doesn't receive gets
 * <code>c=IN IP4 0.0.0.0</code>, with zero port hold its port is 0.
 */
public class OfferAnswerUtil
{
    public static final String SENDRECV = "sendrecv";
    public static final String SENDONLY = "sendonly";
    public static final String RECVONLY = "recvonly";
    public static final String INACTIVE = "inactive";

    static final String ZERO_HOST = "0.0.0.0";
    static final String RTP_AVP = "RTP/AVP";
    static final String TELEPHONE_EVENT = "telephone-event";

    /** Static payload types of RFC 3551, indexed by payload type */
    private static final String[] STATIC_PT = new String[35];
    static {
        STATIC_PT[0] = "PCMU/8000";
        STATIC_PT[3] = "GSM/8000";
        STATIC_PT[4] = "G723/8000";
        STATIC_PT[5] = "DVI4/8000";
        STATIC_PT[6] = "DVI4/16000";
        STATIC_PT[7] = "LPC/8000";
        STATIC_PT[8] = "PCMA/8000";
        STATIC_PT[9] = "G722/8000";
        STATIC_PT[10] = "L16/44100/2";
        STATIC_PT[11] = "L16/44100";
        STATIC_PT[12] = "QCELP/8000";
        STATIC_PT[13] = "CN/8000";
        STATIC_PT[14] = "MPA/90000";
        STATIC_PT[15] = "G728/8000";
        STATIC_PT[16] = "DVI4/11025";
        STATIC_PT[17] = "DVI4/22050";
        STATIC_PT[18] = "G729/8000";
        STATIC_PT[25] = "CelB/90000";
        STATIC_PT[26] = "JPEG/90000";
        STATIC_PT[28] = "nv/90000";
        STATIC_PT[31] = "H261/90000";
        STATIC_PT[32] = "MPV/90000";
        STATIC_PT[33] = "MP2T/90000";
        STATIC_PT[34] = "H263/90000";
    }
    /** Spelling of the dynamic codec names in use */
    private static final String[] DYNAMIC_NAMES = { "iLBC", TELEPHONE_EVENT };

    private static boolean zeroHostHold;
    private static boolean zeroPortHold;

    private OfferAnswerUtil() {}

    public static boolean getZeroHostHold() {
        return zeroHostHold;
    }

    public static void setZeroHostHold(boolean use) {
        zeroHostHold = use;
    }

    public static boolean getZeroPortHold() {
        return zeroPortHold;
    }

    public static void setZeroPortHold(boolean use) {
        zeroPortHold = use;
    }

    /**
     * @return SDP direction attribute name: sendrecv, sendonly, recvonly or inactive
     */
    public static String getSendRecvMode(boolean receive, boolean send) {
        if (receive) {
            return send ? SENDRECV : RECVONLY;
        }
        return send ? SENDONLY : INACTIVE;
    }

    /**
     * @return codec name of a full mime name, in its standard spelling when known
     *         (e.g. "ilbc/8000" gives "iLBC"); null if it has no name or no clock rate part
     */
    public static String getStandardMimeName(String fullMime) {
        if (fullMime == null) {
            return null;
        }
        String[] parts = splitMime(fullMime);
        if (parts.length < 2 || parts[0].length() == 0) {
            return null;
        }
        String name = parts[0];
        for (int i = 0; i < STATIC_PT.length; i++) {
            if (STATIC_PT[i] != null && STATIC_PT[i].regionMatches(true, 0, name + "/", 0, name.length() + 1)) {
                return STATIC_PT[i].substring(0, name.length());
            }
        }
        for (int i = 0; i < DYNAMIC_NAMES.length; i++) {
            if (DYNAMIC_NAMES[i].equalsIgnoreCase(name)) {
                return DYNAMIC_NAMES[i];
            }
        }
        return name;
    }

    /**
     * @return clock rate of a full mime name, 0 if missing or wrong
     */
    public static int getClockRate(String fullMime) {
        String[] parts = splitMime(fullMime);
        return (parts.length < 2) ? 0 : Math.max(parseInt(parts[1]), 0);
    }

    /**
     * @return number of channels of a full mime name, 1 if not given, 0 if wrong
     */
    public static int getChannels(String fullMime) {
        String[] parts = splitMime(fullMime);
        return (parts.length < 3) ? 1 : Math.max(parseInt(parts[2]), 0);
    }

    /**
     * @return parameter after ';' of a full mime name (e.g. "fmtp=mode=30"), or null
     */
    public static String getParam(String fullMime) {
        int ix = fullMime.indexOf(';');
        return (ix == -1) ? null : fullMime.substring(ix + 1).trim();
    }

    /**
     * @param pt payload type as string
     * @return full mime name of a static payload type of RFC 3551 (e.g. "0" gives "PCMU/8000"), or null
     */
    public static String getDefaultFullMimeNameByStrPt(String pt) {
        int n = parseInt(pt);
        if (n < 0 || n >= STATIC_PT.length) {
            return null;
        }
        return STATIC_PT[n];
    }

    /**
     * Build an offer with one audio stream (the audio codecs then the DTMF codecs)
     * and, if there are video codecs, one video stream.
     * @param audioMode direction attribute of the audio stream, null for none (sendrecv)
     * @param videoCodecs may be null or empty
     */
    public static SDP buildOfferSdp(String host,
            List<SupportedCodec> audioCodecs, List<SupportedCodec> dtmfCodecs, int audioPort, String audioMode,
            List<SupportedCodec> videoCodecs, int videoPort, String videoMode,
            long sessionId, long sessionVersion) throws SDPException
    {
        SDP sdp = newSdp(host, sessionId, sessionVersion);
        if (audioCodecs != null && audioCodecs.size() > 0) {
            addOfferMedia(sdp, host, "audio", audioCodecs, dtmfCodecs, audioPort, audioMode);
        }
        if (videoCodecs != null && videoCodecs.size() > 0) {
            addOfferMedia(sdp, host, "video", videoCodecs, null, videoPort, videoMode);
        }
        return sdp;
    }

    /**
     * Build an answer to an offer: each offered audio or video stream keeps the
     * supported codecs, in the order of the offer and with its payload types;
     * the other streams are rejected (port 0). The codecs in use are added to
     * the using lists.
     * @return answer, or null if no stream has a common codec
     */
    public static SDP buildAnswerSdp(SDP offer, String host,
            List<SupportedCodec> audioCodecs, List<SupportedCodec> dtmfCodecs, int audioPort, String audioMode,
            List<SupportedCodec> videoCodecs, int videoPort, String videoMode,
            List<UsingCodec> usingAudioCodecs, List<UsingCodec> usingDtmfCodecs, List<UsingCodec> usingVideoCodecs,
            long sessionId, long sessionVersion) throws SDPException
    {
        SDP answer = newSdp(host, sessionId, sessionVersion);
        boolean common = false;
        for (int i = 0; i < offer.getMediaDescriptionNumber(); i++) {
            MediaDescription omd = offer.getMediaDescription(i);
            MediaAnnouncement oma = omd.getMediaAnnouncement();
            MediaDescription amd = null;
            if (RTP_AVP.equalsIgnoreCase(oma.getTransport()) && (oma.getPort() != 0 || zeroPortHold)) {
                if ("audio".equalsIgnoreCase(oma.getMediaType())) {
                    amd = answerMedia(offer, omd, host, audioCodecs, dtmfCodecs, audioPort, audioMode,
                            usingAudioCodecs, usingDtmfCodecs);
                } else if ("video".equalsIgnoreCase(oma.getMediaType())) {
                    amd = answerMedia(offer, omd, host, videoCodecs, null, videoPort, videoMode,
                            usingVideoCodecs, null);
                }
            }
            if (amd != null) {
                common = true;
                addMedia(answer, amd, holdHost(getMode(amd, answer), host));
            } else {
                // rejected stream: port 0 and the offered formats
                MediaAnnouncement ama = new MediaAnnouncement(oma.getMediaType(), 0, oma.getTransport());
                for (int j = 0; j < oma.getFormatsNumber(); j++) {
                    ama.addFormat(oma.getFormat(j));
                }
                ConnectionInfo ci = answer.getConnectionInfo();
                addMedia(answer, new MediaDescription(ama), (ci != null) ? ci.getAddress() : host);
            }
        }
        return common ? answer : null;
    }

    /**
     * Read the answer to our offer: the codecs of the answer, with their payload
     * types in the offer (receive) and in the answer (send), are added to the
     * using lists, unless the stream is held.
     * @return true if an audio or video codec is common (also when held)
     */
    public static boolean useAnswerSdp(SDP offer, SDP answer,
            List<UsingCodec> usingAudioCodecs, List<UsingCodec> usingDtmfCodecs, List<UsingCodec> usingVideoCodecs)
            throws SDPException
    {
        boolean common = false;
        int n = Math.min(offer.getMediaDescriptionNumber(), answer.getMediaDescriptionNumber());
        for (int i = 0; i < n; i++) {
            MediaDescription omd = offer.getMediaDescription(i);
            MediaDescription amd = answer.getMediaDescription(i);
            MediaAnnouncement oma = omd.getMediaAnnouncement();
            MediaAnnouncement ama = amd.getMediaAnnouncement();
            List<UsingCodec> using = "audio".equalsIgnoreCase(oma.getMediaType()) ? usingAudioCodecs
                    : "video".equalsIgnoreCase(oma.getMediaType()) ? usingVideoCodecs : null;
            if (using == null || (ama.getPort() == 0 && !zeroPortHold)) {
                continue;
            }
            String offerMode = getMode(omd, offer);
            String answerMode = getMode(amd, answer);
            boolean receive = isReceive(offerMode) && isSend(answerMode);
            boolean send = isSend(offerMode) && isReceive(answerMode);
            String localHost = getHost(omd, offer);
            String remoteHost = getHost(amd, answer);
            int localPTime = getPTime(omd, offer);
            int remotePTime = getPTime(amd, answer);
            for (int j = 0; j < ama.getFormatsNumber(); j++) {
                String apt = ama.getFormat(j);
                String fullMime = getFullMime(amd, answer, apt);
                String opt = (fullMime == null) ? null : findOfferedFormat(offer, omd, fullMime, apt);
                if (opt == null || parseInt(apt) < 0) {
                    continue;
                }
                String mime = getStandardMimeName(fullMime);
                boolean isDtmf = TELEPHONE_EVENT.equalsIgnoreCase(mime);
                if (!isDtmf) {
                    common = true;
                }
                UsingCodec uc = new UsingCodec(mime, getClockRate(fullMime), getChannels(fullMime),
                        parseInt(opt), parseInt(apt),
                        localHost, oma.getPort(), remoteHost, ama.getPort(),
                        localPTime, remotePTime, receive, send,
                        SDPConvert.searchAttr(omd, offer, "fmtp", opt), SDPConvert.searchAttr(amd, answer, "fmtp", apt));
                if (!uc.isInactive()) {
                    (isDtmf ? usingDtmfCodecs : using).add(uc);
                }
            }
        }
        return common;
    }

    /**
     * Codecs in use without send packet time (the answer had no ptime) take
     * the packet time of the supported codec, if set.
     */
    public static void setPTime(List<UsingCodec> usingCodecs, List<SupportedCodec> supportedCodecs) {
        for (int i = 0; i < usingCodecs.size(); i++) {
            UsingCodec uc = usingCodecs.get(i);
            for (int j = 0; uc.getSendPTime() == 0 && j < supportedCodecs.size(); j++) {
                SupportedCodec sc = supportedCodecs.get(j);
                if (sameCodec(sc.getFullMimeName(), uc.getFullMimeName())) {
                    uc.setSendPTime(sc.getPTime());
                }
            }
        }
    }

    private static SDP newSdp(String host, long sessionId, long sessionVersion) throws SDPException {
        SDP sdp = new SDP();
        sdp.setProtocolVersion(0);
        sdp.setOrigin(new Origin("-", sessionId, sessionVersion, host));
        sdp.setSessionName("-");
        sdp.addTimeDescription(new TimeDescription(0, 0));
        return sdp;
    }

    private static void addOfferMedia(SDP sdp, String host, String mediaType,
            List<SupportedCodec> codecs, List<SupportedCodec> dtmfCodecs, int port, String mode) throws SDPException
    {
        boolean receive = isReceive(mode);
        MediaDescription md = new MediaDescription(
                new MediaAnnouncement(mediaType, (zeroPortHold && !receive) ? 0 : port, RTP_AVP));
        int ptime = 0;
        for (int i = 0; i < codecs.size(); i++) {
            SupportedCodec sc = codecs.get(i);
            addCodec(md, String.valueOf(sc.getPreferredPt()), sc);
            if (ptime == 0) {
                ptime = sc.getPTime();
            }
        }
        for (int i = 0; dtmfCodecs != null && i < dtmfCodecs.size(); i++) {
            SupportedCodec sc = dtmfCodecs.get(i);
            addCodec(md, String.valueOf(sc.getPreferredPt()), sc);
        }
        addModeAttributes(md, ptime, mode);
        addMedia(sdp, md, holdHost(mode, host));
    }

    private static MediaDescription answerMedia(SDP offer, MediaDescription omd, String host,
            List<SupportedCodec> codecs, List<SupportedCodec> dtmfCodecs, int port, String mode,
            List<UsingCodec> using, List<UsingCodec> usingDtmf) throws SDPException
    {
        MediaAnnouncement oma = omd.getMediaAnnouncement();
        // common codecs, in the order of the offer
        List<String> pts = new ArrayList<String>();
        List<SupportedCodec> found = new ArrayList<SupportedCodec>();
        boolean hasCodec = false;
        int ptime = 0;
        for (int j = 0; j < oma.getFormatsNumber(); j++) {
            String pt = oma.getFormat(j);
            String fullMime = getFullMime(omd, offer, pt);
            if (fullMime == null || parseInt(pt) < 0) {
                continue;
            }
            String fmtp = SDPConvert.searchAttr(omd, offer, "fmtp", pt);
            SupportedCodec sc = findCodec(codecs, fullMime, fmtp);
            if (sc != null) {
                hasCodec = true;
                if (ptime == 0) {
                    ptime = sc.getPTime();
                }
            } else {
                sc = findCodec(dtmfCodecs, fullMime, fmtp);
            }
            if (sc != null) {
                pts.add(pt);
                found.add(sc);
            }
        }
        if (!hasCodec) {
            return null;
        }

        String offerMode = getMode(omd, offer);
        boolean receive = isReceive(mode) && isSend(offerMode);
        boolean send = isSend(mode) && isReceive(offerMode);
        String answerMode = (mode == null && receive && send) ? null : getSendRecvMode(receive, send);
        String localHost = holdHost(answerMode, host);
        int localPort = (zeroPortHold && !receive) ? 0 : port;
        String remoteHost = getHost(omd, offer);
        int remotePTime = getPTime(omd, offer);

        MediaDescription amd = new MediaDescription(new MediaAnnouncement(oma.getMediaType(), localPort, oma.getTransport()));
        for (int j = 0; j < found.size(); j++) {
            SupportedCodec sc = found.get(j);
            String pt = pts.get(j);
            addCodec(amd, pt, sc);
            boolean isDtmf = !codecs.contains(sc);
            UsingCodec uc = new UsingCodec(sc.getMime(), sc.getClockRate(), sc.getChannels(),
                    parseInt(pt), parseInt(pt),
                    localHost, localPort, remoteHost, oma.getPort(),
                    ptime, (remotePTime != 0) ? remotePTime : sc.getPTime(),
                    receive, send,
                    sc.getFmtp(), SDPConvert.searchAttr(omd, offer, "fmtp", pt));
            if (!uc.isInactive()) {
                (isDtmf ? usingDtmf : using).add(uc);
            }
        }
        addModeAttributes(amd, ptime, answerMode);
        return amd;
    }

    /** add payload type, rtpmap, fmtp and the codec's attribute */
    private static void addCodec(MediaDescription md, String pt, SupportedCodec sc) throws SDPException {
        md.getMediaAnnouncement().addFormat(pt);
        md.addAttribute(new Attribute("rtpmap", pt + " " + sc.getFullMimeName()));
        if (sc.getFmtp() != null) {
            md.addAttribute(new Attribute("fmtp", pt + " " + sc.getFmtp()));
        }
        if (sc.hasAttribute()) {
            md.addAttribute(new Attribute(sc.getAttributeName(), sc.getAttributeValue()));
        }
    }

    /** add ptime if set, and the direction attribute (last) if set */
    private static void addModeAttributes(MediaDescription md, int ptime, String mode) throws SDPException {
        if (ptime != 0) {
            md.addAttribute(new Attribute("ptime", String.valueOf(ptime)));
        }
        if (mode != null) {
            md.addAttribute(new Attribute(mode));
        }
    }

    /** the first media gives the session-level connection, the others get their own if different */
    private static void addMedia(SDP sdp, MediaDescription md, String address) throws SDPException {
        if (sdp.getConnectionInfo() == null) {
            sdp.setConnectionInfo(new ConnectionInfo(address));
        } else if (!address.equals(sdp.getConnectionInfo().getAddress())) {
            md.setConnectionInfo(new ConnectionInfo(address));
        }
        sdp.addMediaDescription(md);
    }

    private static String holdHost(String mode, String host) {
        return (zeroHostHold && !isReceive(mode)) ? ZERO_HOST : host;
    }

    private static boolean isReceive(String mode) {
        return mode == null || SENDRECV.equalsIgnoreCase(mode) || RECVONLY.equalsIgnoreCase(mode);
    }

    private static boolean isSend(String mode) {
        return mode == null || SENDRECV.equalsIgnoreCase(mode) || SENDONLY.equalsIgnoreCase(mode);
    }

    /** @return direction attribute of the media, else of the session, else null */
    private static String getMode(MediaDescription md, SDP sdp) {
        for (int i = 0; i < md.getAttributesNumber(); i++) {
            if (isModeName(md.getAttribute(i).getName())) {
                return md.getAttribute(i).getName();
            }
        }
        for (int i = 0; i < sdp.getAttributesNumber(); i++) {
            if (isModeName(sdp.getAttribute(i).getName())) {
                return sdp.getAttribute(i).getName();
            }
        }
        return null;
    }

    private static boolean isModeName(String name) {
        return SENDRECV.equalsIgnoreCase(name) || SENDONLY.equalsIgnoreCase(name)
                || RECVONLY.equalsIgnoreCase(name) || INACTIVE.equalsIgnoreCase(name);
    }

    /** @return connection address of the media, else of the session */
    private static String getHost(MediaDescription md, SDP sdp) throws SDPException {
        ConnectionInfo ci = (md.getConnectionInfo() != null) ? md.getConnectionInfo() : sdp.getConnectionInfo();
        if (ci == null) {
            throw new SDPException("OfferAnswerUtil: no connection address for media: " + md.getMediaAnnouncement());
        }
        return ci.getAddress();
    }

    private static int getPTime(MediaDescription md, SDP sdp) {
        String ptime = SDPConvert.searchAttr(md, sdp, "ptime", null);
        return (ptime == null) ? 0 : Math.max(parseInt(ptime), 0);
    }

    /** @return full mime name of a payload type: its rtpmap, else the static payload type */
    private static String getFullMime(MediaDescription md, SDP sdp, String pt) {
        String rtpmap = SDPConvert.searchAttr(md, sdp, "rtpmap", pt);
        return (rtpmap != null) ? rtpmap.trim() : getDefaultFullMimeNameByStrPt(pt);
    }

    /** @return offered payload type of the codec: the answer's one if offered for it, else the first */
    private static String findOfferedFormat(SDP offer, MediaDescription omd, String fullMime, String answerPt) throws SDPException {
        MediaAnnouncement oma = omd.getMediaAnnouncement();
        String first = null;
        for (int i = 0; i < oma.getFormatsNumber(); i++) {
            String pt = oma.getFormat(i);
            if (sameCodec(getFullMime(omd, offer, pt), fullMime)) {
                if (pt.equals(answerPt)) {
                    return pt;
                }
                if (first == null) {
                    first = pt;
                }
            }
        }
        return first;
    }

    /** @return supported codec for the full mime name, whose fmtp (if it must be equal) is the given one */
    private static SupportedCodec findCodec(List<SupportedCodec> codecs, String fullMime, String fmtp) {
        for (int i = 0; codecs != null && i < codecs.size(); i++) {
            SupportedCodec sc = codecs.get(i);
            if (sameCodec(sc.getFullMimeName(), fullMime)
                    && (sc.isOptionalFmtp() || sc.getFmtp() == null || (fmtp != null && sc.getFmtp().equalsIgnoreCase(fmtp.trim())))) {
                return sc;
            }
        }
        return null;
    }

    private static boolean sameCodec(String fullMime1, String fullMime2) {
        if (fullMime1 == null || fullMime2 == null) {
            return false;
        }
        String mime1 = getStandardMimeName(fullMime1);
        return mime1 != null && mime1.equalsIgnoreCase(getStandardMimeName(fullMime2))
                && getClockRate(fullMime1) == getClockRate(fullMime2)
                && getChannels(fullMime1) == getChannels(fullMime2);
    }

    private static String[] splitMime(String fullMime) {
        int ix = fullMime.indexOf(';');
        String mime = (ix == -1) ? fullMime : fullMime.substring(0, ix);
        return mime.trim().split("/");
    }

    /** @return the number, or -1 if it is not a number */
    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
