/*
 * Stand-in for the provider's SIP servers, the registrar/proxy whose address the CMS hands out (CmsStandIn's
 * combinedLogin gives 127.0.0.1 and Provider's SIP port), and for the far end of free calls to friends,
 * sip:0vf_<uid>@f.uid.voip.example. It listens on 127.0.0.1, UDP and TCP on the same port:
 *   REGISTER  401 with a Digest MD5 challenge (qop=auth); with an Authorization whose response (RFC 2617) matches
 *             the SIP user and password the CMS handed out (Provider.accountBySipUser): 200, binding the Contact,
 *             or removing it for Expires: 0
 *   INVITE    to 0vf_<uid>: 180 then (as set by setCallee) 200 with an SDP answer computed from the offer, or
 *             ringing until answer(uid), or 486 busy, or 603 declined; in a dialog (hold/unhold re-INVITE): 200
 *             with the answer to the new offer (direction mirrored, e.g. inactive for inactive)
 *   ACK, BYE, CANCEL (200, then 487 for the ringing INVITE), OPTIONS
 * On call(uid) it calls the registered app from friend 0vf_<uid> (INVITE with an SDP offer to the registered
 * Contact, ACK for the final response), and hangUp(callId) ends such a call (BYE, or CANCEL while it rings).
 * Every message received is recorded for the tests (received()); every answer is computed from the request.
 */
package com.dalsaren.stubs;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fakes the provider's SIP registrar and the friends' phones on loopback, with one port shared by
 * UDP and TCP. Each transport thread parses what arrives and hands it to the synchronized handle,
 * which routes requests by method and responses to response. The bindings, calls by Call-ID and
 * cached responses are kept under the object's lock, and the test thread's setCallee, answer, call
 * and hangUp take the same lock. start must run first, since the port written into Via and Contact
 * headers comes from it.
 */
public class SipStandIn {

    /** How the far end answers calls from the app. */
    public enum Callee { ANSWER, RING, BUSY, DECLINE }

    /** A SIP message: start line, headers (full names, in order) and body. */
    public static final class Message {
        public final String startLine;
        final List<String[]> headers = new ArrayList<String[]>();
        public String body = "";

        Message(String startLine) {
            this.startLine = startLine;
        }

        /** The method of a request, null for a response. */
        public String method() {
            return startLine.startsWith("SIP/") ? null : startLine.substring(0, startLine.indexOf(' '));
        }

        /** The status code of a response, 0 for a request. */
        public int status() {
            return startLine.startsWith("SIP/") ? Integer.parseInt(startLine.split(" ")[1]) : 0;
        }

        public String header(String name) {
            List<String> values = all(name);
            return values.isEmpty() ? null : values.get(0);
        }

        List<String> all(String name) {
            List<String> values = new ArrayList<String>();
            for (String[] h : headers) {
                if (h[0].equalsIgnoreCase(name)) {
                    values.add(h[1]);
                }
            }
            return values;
        }

        public String callId() {
            return header("Call-ID");
        }

        String cseqMethod() {
            return header("CSeq").trim().split("\\s+")[1];
        }

        @Override
        public String toString() {
            return startLine;
        }
    }

    /** Where a message goes back to: a UDP address or a TCP connection. */
    private interface Peer {
        void send(String text) throws IOException;

        String transport();
    }

    private static final class Binding {
        final String contact; // the registered contact URI
        final String aor;     // the To of the REGISTER
        final Peer peer;

        Binding(String contact, String aor, Peer peer) {
            this.contact = contact;
            this.aor = aor;
            this.peer = peer;
        }
    }

    private static final class Call {
        final String callId;
        final boolean fromApp;
        final String uid;    // the friend's uid
        Message invite;      // the app's INVITE (fromApp) or ours
        Peer peer;
        String local;        // our From/To header value, with our tag
        String remote;       // theirs, with their tag once known
        String target;       // the remote target URI
        String branch;       // of our INVITE
        int cseq = 1;
        int sdpVersion = 1;
        boolean ringing;     // a provisional response came to our INVITE
        boolean cancelWanted;
        boolean answered;
        boolean ended;

        Call(String callId, boolean fromApp, String uid) {
            this.callId = callId;
            this.fromApp = fromApp;
            this.uid = uid;
        }
    }

    /** The friend's media address in SDP: another loopback address, as the phone refuses media from its own. */
    static final String MEDIA_HOST = "127.0.0.2";

    private static final Pattern URI = Pattern.compile("<([^>]*)>|(sips?:[^;>\\s,]+)");
    private static final Pattern PARAM = Pattern.compile("(\\w+)=(\"([^\"]*)\"|[^\\s,]+)");

    private final Provider provider;
    private final SecureRandom random = new SecureRandom();
    private final List<Message> received = new ArrayList<Message>();
    /**
     * Only one binding is kept per SIP user: a new REGISTER replaces the earlier contact, and the
     * binding stays until a REGISTER with expires 0 removes it. An RFC 3261 registrar differs on
     * both points: it may hold several contacts per address of record, and it drops each one when
     * its expiry runs out.
     */
    private final Map<String, Binding> bindings = new LinkedHashMap<String, Binding>();
    private final Map<String, Call> calls = new HashMap<String, Call>();
    /**
     * A cached response is sent again only when its request comes again with the same branch and
     * CSeq method. No response is resent on a timer, including a 2xx to an INVITE, which RFC 3261
     * has a user agent server resend over UDP until the ACK arrives.
     */
    private final Map<String, String> lastResponses = new HashMap<String, String>();
    private final Set<String> nonces = new HashSet<String>();
    private volatile Callee callee = Callee.ANSWER;
    private DatagramSocket udp;
    private ServerSocket tcp;
    private int port;

    public SipStandIn(Provider provider) {
        this.provider = provider;
    }

    /** Starts listening on 127.0.0.1, UDP and TCP, at the given port (0 = ephemeral) and returns the port. */
    public int start(int port) throws IOException {
        udp = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        this.port = udp.getLocalPort();
        tcp = new ServerSocket(this.port, 50, InetAddress.getLoopbackAddress());
        daemon(this::readUdp);
        daemon(this::acceptTcp);
        return this.port;
    }

    public void stop() {
        udp.close();
        try {
            tcp.close();
        } catch (IOException e) {
            // closing anyway
        }
    }

    public void setCallee(Callee callee) {
        this.callee = callee;
    }

    /** The messages received so far, in order. */
    public synchronized List<Message> received() {
        return new ArrayList<Message>(received);
    }

    /** The requests received so far with the given method. */
    public synchronized List<Message> received(String method) {
        List<Message> list = new ArrayList<Message>();
        for (Message m : received) {
            if (method.equals(m.method())) {
                list.add(m);
            }
        }
        return list;
    }

    /** Whether the SIP user has a registered contact. */
    public synchronized boolean isRegistered(String sipUser) {
        return bindings.containsKey(sipUser);
    }

    /** Answers (200 with SDP) the ringing call from the app to the friend uid. */
    public synchronized void answer(String uid) throws IOException {
        for (Call call : calls.values()) {
            if (call.fromApp && uid.equals(call.uid) && !call.answered && !call.ended) {
                answer(call);
            }
        }
    }

    /** Calls the registered app from the friend uid; returns the Call-ID. */
    public synchronized String call(String uid) throws IOException {
        Binding b = null;
        for (Binding each : bindings.values()) {
            b = each;
        }
        if (b == null) {
            throw new IllegalStateException("nobody is registered");
        }
        Call call = new Call(random(8) + "@127.0.0.1", false, uid);
        call.peer = b.peer;
        call.target = b.contact;
        call.local = "<sip:0vf_" + uid + "@f.uid.voip.example>;tag=" + random(4);
        call.remote = b.aor.replaceAll(";\\s*tag=[^;]*", "");
        call.branch = branch();
        String sdp = "v=0\r\no=- " + call.sdpVersion + " " + call.sdpVersion + " IN IP4 " + MEDIA_HOST + "\r\ns=-\r\n"
                + "c=IN IP4 " + MEDIA_HOST + "\r\nt=0 0\r\nm=audio " + (30000 + 2 * calls.size())
                + " RTP/AVP 0 8 101\r\na=rtpmap:0 PCMU/8000\r\na=rtpmap:8 PCMA/8000\r\n"
                + "a=rtpmap:101 telephone-event/8000\r\na=fmtp:101 0-15\r\na=sendrecv\r\n";
        String text = request("INVITE", call, call.branch, call.cseq, call.remote,
                "Contact: " + contact(uid, call.peer) + "\r\n", sdp);
        call.invite = parse(text);
        calls.put(call.callId, call);
        // The INVITE is sent once with no retransmission timer. An RFC 3261 client transaction
        // over UDP would keep resending until a response comes, so here a lost datagram leaves the
        // call waiting with no answer.
        call.peer.send(text);
        return call.callId;
    }

    /** Ends a call: BYE once answered, CANCEL while the stand-in's call still rings. */
    public synchronized void hangUp(String callId) throws IOException {
        Call call = calls.get(callId);
        if (call.ended) {
            return;
        }
        if (!call.answered && call.fromApp) { // the far end gives up ringing
            call.ended = true;
            reply(call.invite, call.peer, 480, "Temporarily Unavailable", param(call.local, "tag"), "", null);
            return;
        }
        if (!call.answered) { // CANCEL, once a provisional response came (RFC 3261 9.1)
            call.cancelWanted = true;
            cancelIfWanted(call);
            return;
        }
        call.ended = true;
        // The BYE is sent once and its response is never checked, because response ignores any
        // CSeq method other than INVITE. A real user agent would retransmit the BYE over UDP and
        // wait for its final response.
        call.peer.send(request("BYE", call, branch(), ++call.cseq, call.remote, "", null));
    }

    // ---------- receiving

    private void readUdp() {
        byte[] buf = new byte[65536];
        while (!udp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                String text = new String(p.getData(), 0, p.getLength(), StandardCharsets.ISO_8859_1);
                if (text.trim().isEmpty()) {
                    continue; // keep-alive
                }
                final InetSocketAddress from = (InetSocketAddress) p.getSocketAddress();
                handle(parse(text), new Peer() {
                    public void send(String s) throws IOException {
                        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
                        udp.send(new DatagramPacket(b, b.length, from));
                    }

                    public String transport() {
                        return "UDP";
                    }
                }, from);
            } catch (Exception e) {
                if (!udp.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void acceptTcp() {
        while (!tcp.isClosed()) {
            try {
                final Socket s = tcp.accept();
                daemon(() -> readTcp(s));
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void readTcp(Socket s) {
        final OutputStream out;
        try (InputStream in = new BufferedInputStream(s.getInputStream())) {
            out = s.getOutputStream();
            Peer peer = new Peer() {
                public void send(String text) throws IOException {
                    synchronized (out) {
                        out.write(text.getBytes(StandardCharsets.ISO_8859_1));
                        out.flush();
                    }
                }

                public String transport() {
                    return "TCP";
                }
            };
            while (true) {
                StringBuilder head = new StringBuilder();
                int c;
                while ((c = in.read()) != -1) {
                    head.append((char) c);
                    if (head.length() == 2 && head.charAt(0) == '\r' && c == '\n') {
                        head.setLength(0); // keep-alive CRLFs
                    } else if (head.length() > 4 && head.lastIndexOf("\r\n\r\n") == head.length() - 4) {
                        break;
                    }
                }
                if (c == -1) {
                    return;
                }
                Message m = parse(head.toString());
                String length = m.header("Content-Length");
                byte[] body = new byte[length == null ? 0 : Integer.parseInt(length.trim())];
                for (int n = 0, r; n < body.length; n += r) {
                    if ((r = in.read(body, n, body.length - n)) < 0) {
                        return;
                    }
                }
                m.body = new String(body, StandardCharsets.ISO_8859_1);
                handle(m, peer, (InetSocketAddress) s.getRemoteSocketAddress());
            }
        } catch (Exception e) {
            // connection gone
        }
    }

    private synchronized void handle(Message m, Peer peer, InetSocketAddress from) throws IOException {
        if (m.method() == null) {
            received.add(m);
            response(m, peer);
            return;
        }
        String key = param(m.header("Via"), "branch") + " " + m.cseqMethod();
        if (!"ACK".equals(m.method()) && lastResponses.containsKey(key)) {
            peer.send(lastResponses.get(key)); // a retransmission
            return;
        }
        received.add(m);
        String via = m.header("Via");
        if (via.contains(";rport") && !via.contains(";rport=")) { // RFC 3581: tell where it came from
            find(m, "Via")[1] = via.replace(";rport",
                    ";received=" + from.getAddress().getHostAddress() + ";rport=" + from.getPort());
        }
        switch (m.method()) {
        case "REGISTER":
            register(m, peer);
            break;
        case "INVITE":
            invite(m, peer);
            break;
        case "ACK":
            break;
        case "BYE":
            Call call = calls.get(m.callId());
            if (call != null) {
                call.ended = true;
            }
            reply(m, peer, call != null ? 200 : 481, call != null ? "OK" : "Call/Transaction Does Not Exist", null, "", null);
            break;
        case "CANCEL":
            cancel(m, peer);
            break;
        case "OPTIONS":
            // This 200 carries no Allow, Accept or Supported headers, which RFC 3261 says should
            // be present in a 200 to OPTIONS.
            reply(m, peer, 200, "OK", random(4), "", null);
            break;
        default:
            reply(m, peer, 405, "Method Not Allowed", random(4), "Allow: INVITE, ACK, CANCEL, BYE, OPTIONS\r\n", null);
        }
    }

    private void register(Message m, Peer peer) throws IOException {
        String realm = provider.getSipDomain();
        String aorUser = user(uri(m.header("To")));
        Map<String, String> auth = digest(m.header("Authorization"));
        Provider.Account account = auth == null ? null : provider.accountBySipUser(auth.get("username"));
        if (account == null || !account.sipUser.equals(aorUser) || !nonces.contains(auth.get("nonce"))
                || !realm.equals(auth.get("realm")) || !expectedResponse(auth, account, "REGISTER").equals(auth.get("response"))) {
            String nonce = random(16);
            nonces.add(nonce);
            reply(m, peer, 401, "Unauthorized", random(4), "WWW-Authenticate: Digest realm=\"" + realm + "\", nonce=\""
                    + nonce + "\", algorithm=MD5, qop=\"auth\"\r\n", null);
            return;
        }
        String contact = m.header("Contact");
        String expires = param(contact, "expires");
        if (expires == null) {
            expires = m.header("Expires") != null ? m.header("Expires").trim() : "3600";
        }
        if ("0".equals(expires)) {
            bindings.remove(aorUser);
            reply(m, peer, 200, "OK", random(4), "", null);
        } else {
            bindings.put(aorUser, new Binding(uri(contact), m.header("To"), peer));
            reply(m, peer, 200, "OK", random(4), "Contact: <" + uri(contact) + ">;expires=" + expires + "\r\n", null);
        }
    }

    /** RFC 2617 request-digest for the account's password. */
    private static String expectedResponse(Map<String, String> a, Provider.Account account, String method) {
        String ha1 = md5(a.get("username") + ":" + a.get("realm") + ":" + account.sipPassword);
        String ha2 = md5(method + ":" + a.get("uri"));
        return a.get("qop") == null ? md5(ha1 + ":" + a.get("nonce") + ":" + ha2)
                : md5(ha1 + ":" + a.get("nonce") + ":" + a.get("nc") + ":" + a.get("cnonce") + ":" + a.get("qop") + ":" + ha2);
    }

    private void invite(Message m, Peer peer) throws IOException {
        Call call = calls.get(m.callId());
        if (call != null && param(m.header("To"), "tag") != null) { // re-INVITE, e.g. hold/unhold
            String sdp = answerSdp(m.body, call);
            if (sdp == null) {
                reply(m, peer, 488, "Not Acceptable Here", null, "", null);
            } else {
                reply(m, peer, 200, "OK", null, "Contact: " + contact(call.uid, peer) + "\r\n", sdp);
            }
            return;
        }
        String user = user(m.startLine.split(" ")[1]);
        if (user == null || !user.startsWith("0vf_")) {
            reply(m, peer, 404, "Not Found", random(4), "", null);
            return;
        }
        call = new Call(m.callId(), true, user.substring(4));
        call.invite = m;
        call.peer = peer;
        String tag = random(4);
        call.local = m.header("To") + ";tag=" + tag;
        call.remote = m.header("From");
        call.target = uri(m.header("Contact"));
        calls.put(call.callId, call);
        if (callee == Callee.BUSY || callee == Callee.DECLINE) {
            call.ended = true;
            reply(m, peer, callee == Callee.BUSY ? 486 : 603, callee == Callee.BUSY ? "Busy Here" : "Decline", tag, "", null);
            return;
        }
        reply(m, peer, 180, "Ringing", tag, "Contact: " + contact(call.uid, peer) + "\r\n", null);
        if (callee == Callee.ANSWER) {
            answer(call);
        }
    }

    private void answer(Call call) throws IOException {
        String tag = param(call.local, "tag");
        String sdp = answerSdp(call.invite.body, call);
        call.answered = sdp != null;
        call.ended = sdp == null;
        if (sdp == null) {
            reply(call.invite, call.peer, 488, "Not Acceptable Here", tag, "", null);
        } else {
            // The 200 goes out a single time and is not repeated if the app's ACK never arrives,
            // unlike an RFC 3261 user agent server over UDP.
            reply(call.invite, call.peer, 200, "OK", tag, "Contact: " + contact(call.uid, call.peer) + "\r\n", sdp);
        }
    }

    private void cancel(Message m, Peer peer) throws IOException {
        Call call = calls.get(m.callId());
        if (call == null || !call.fromApp) {
            reply(m, peer, 481, "Call/Transaction Does Not Exist", null, "", null);
            return;
        }
        reply(m, peer, 200, "OK", null, "", null);
        if (!call.answered && !call.ended) {
            call.ended = true;
            reply(call.invite, call.peer, 487, "Request Terminated", param(call.local, "tag"), "", null);
        }
    }

    /** A response to our own request: ACK the INVITE's final response, note the dialog. */
    private void response(Message r, Peer peer) throws IOException {
        Call call = calls.get(r.callId());
        if (call == null || call.fromApp || !"INVITE".equals(r.cseqMethod())) {
            return;
        }
        int status = r.status();
        if (status < 200) {
            call.ringing = true;
            cancelIfWanted(call);
        } else if (status < 300) {
            call.remote = r.header("To");
            call.target = uri(r.header("Contact"));
            call.answered = true;
            peer.send(request("ACK", call, branch(), 1, call.remote, "", null));
        } else {
            call.ended = true;
            call.peer.send(request("ACK", call, call.branch, 1, r.header("To"), "", null));
        }
    }

    private void cancelIfWanted(Call call) throws IOException {
        if (call.cancelWanted && call.ringing) {
            call.cancelWanted = false;
            // same Request-URI, Via branch, From, To and CSeq number as the INVITE
            call.peer.send(request("CANCEL", call, call.branch, 1, call.invite.header("To"), "", null));
        }
    }

    // ---------- building messages

    private void reply(Message req, Peer peer, int status, String reason, String toTag, String headers, String sdp)
            throws IOException {
        StringBuilder sb = new StringBuilder("SIP/2.0 " + status + " " + reason + "\r\n");
        for (String via : req.all("Via")) {
            sb.append("Via: ").append(via).append("\r\n");
        }
        String to = req.header("To");
        if (toTag != null && param(to, "tag") == null) {
            to += ";tag=" + toTag;
        }
        sb.append("From: ").append(req.header("From")).append("\r\nTo: ").append(to)
                .append("\r\nCall-ID: ").append(req.callId()).append("\r\nCSeq: ").append(req.header("CSeq")).append("\r\n")
                .append(headers);
        String text = withBody(sb, sdp);
        if (!"ACK".equals(req.method())) {
            lastResponses.put(param(req.header("Via"), "branch") + " " + req.cseqMethod(), text);
        }
        peer.send(text);
    }

    private String request(String method, Call call, String branch, int cseq, String to, String headers, String sdp) {
        StringBuilder sb = new StringBuilder(method + " " + ("CANCEL".equals(method) || !call.answered && "ACK".equals(method)
                ? call.invite.startLine.split(" ")[1] : call.target) + " SIP/2.0\r\n");
        sb.append("Via: SIP/2.0/").append(call.peer.transport()).append(" 127.0.0.1:").append(port)
                .append(";branch=").append(branch).append(";rport\r\nMax-Forwards: 70\r\n")
                .append("From: ").append(call.local).append("\r\nTo: ").append(to)
                .append("\r\nCall-ID: ").append(call.callId).append("\r\nCSeq: ").append(cseq).append(' ').append(method)
                .append("\r\n").append(headers);
        return withBody(sb, sdp);
    }

    private static String withBody(StringBuilder sb, String sdp) {
        if (sdp != null) {
            sb.append("Content-Type: application/sdp\r\n");
        }
        return sb.append("Content-Length: ").append(sdp == null ? 0 : sdp.length()).append("\r\n\r\n")
                .append(sdp == null ? "" : sdp).toString();
    }

    private String contact(String uid, Peer peer) {
        return "<sip:0vf_" + uid + "@127.0.0.1:" + port + ("TCP".equals(peer.transport()) ? ";transport=tcp>" : ">");
    }

    /**
     * The SDP answer to an offer: per offered audio stream the offered PCMU, PCMA and telephone-event formats, in
     * the offer's order, with the direction mirrored; other streams are refused (port 0). Null if no common codec.
     */
    static String answerSdp(String offer, Call call) {
        StringBuilder media = new StringBuilder();
        String sessionMode = "sendrecv";
        List<String[]> streams = new ArrayList<String[]>(); // {m line, mode}
        Map<String, String> rtpmap = new HashMap<String, String>();
        for (String line : offer.split("\r?\n")) {
            if (line.startsWith("m=")) {
                streams.add(new String[] {line.substring(2), null});
            } else if (line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
                if (streams.isEmpty()) {
                    sessionMode = line.substring(2);
                } else {
                    streams.get(streams.size() - 1)[1] = line.substring(2);
                }
            } else if (line.startsWith("a=rtpmap:")) {
                String[] pm = line.substring(9).split("\\s+", 2);
                rtpmap.put(streams.size() + " " + pm[0], pm[1].toUpperCase());
            }
        }
        boolean common = false;
        for (int i = 0; i < streams.size(); i++) {
            String[] m = streams.get(i)[0].split("\\s+");
            List<String> formats = new ArrayList<String>();
            boolean audio = false;
            for (int j = 3; m[0].equals("audio") && !m[1].equals("0") && j < m.length; j++) {
                String name = rtpmap.get((i + 1) + " " + m[j]);
                if (name == null) {
                    name = m[j].equals("0") ? "PCMU/8000" : m[j].equals("8") ? "PCMA/8000" : "";
                }
                if (name.equals("PCMU/8000") || name.equals("PCMA/8000")) {
                    audio = true;
                    formats.add(m[j] + " " + name);
                } else if (name.equals("TELEPHONE-EVENT/8000")) {
                    formats.add(m[j] + " telephone-event/8000");
                }
            }
            if (!audio) {
                media.append("m=").append(m[0]).append(" 0 ").append(m[2]).append(' ').append(m[3]).append("\r\n");
                continue;
            }
            common = true;
            media.append("m=audio ").append(31000 + 2 * i).append(" RTP/AVP");
            for (String f : formats) {
                media.append(' ').append(f.split(" ")[0]);
            }
            media.append("\r\n");
            for (String f : formats) {
                media.append("a=rtpmap:").append(f).append("\r\n");
            }
            String mode = streams.get(i)[1] != null ? streams.get(i)[1] : sessionMode;
            media.append("a=").append(mode.equals("sendonly") ? "recvonly" : mode.equals("recvonly") ? "sendonly" : mode)
                    .append("\r\n");
        }
        int version = call.sdpVersion++;
        return common ? "v=0\r\no=- 1 " + version + " IN IP4 " + MEDIA_HOST + "\r\ns=-\r\nc=IN IP4 " + MEDIA_HOST
                + "\r\nt=0 0\r\n" + media : null;
    }

    // ---------- parsing

    static Message parse(String text) {
        int end = text.indexOf("\r\n\r\n");
        String[] lines = (end < 0 ? text : text.substring(0, end)).trim().split("\r\n");
        Message m = new Message(lines[0]);
        for (int i = 1; i < lines.length; i++) {
            if (Character.isWhitespace(lines[i].charAt(0))) {
                String[] last = m.headers.get(m.headers.size() - 1);
                last[1] += " " + lines[i].trim();
                continue;
            }
            int c = lines[i].indexOf(':');
            m.headers.add(new String[] {fullName(lines[i].substring(0, c).trim()), lines[i].substring(c + 1).trim()});
        }
        if (end >= 0) {
            m.body = text.substring(end + 4);
            String length = m.header("Content-Length");
            if (length != null && Integer.parseInt(length.trim()) < m.body.length()) {
                m.body = m.body.substring(0, Integer.parseInt(length.trim()));
            }
        }
        return m;
    }

    private static String fullName(String name) {
        switch (name.toLowerCase()) {
        case "v": return "Via";
        case "f": return "From";
        case "t": return "To";
        case "i": return "Call-ID";
        case "m": return "Contact";
        case "l": return "Content-Length";
        case "c": return "Content-Type";
        default: return name;
        }
    }

    private static String[] find(Message m, String name) {
        for (String[] h : m.headers) {
            if (h[0].equalsIgnoreCase(name)) {
                return h;
            }
        }
        return null;
    }

    /** The URI of a name-address or addr-spec header value. */
    static String uri(String value) {
        if (value == null) {
            return null;
        }
        Matcher m = URI.matcher(value);
        return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : null;
    }

    /** The user part of a SIP URI. */
    static String user(String uri) {
        if (uri == null || uri.indexOf('@') < 0) {
            return null;
        }
        return uri.substring(uri.indexOf(':') + 1, uri.indexOf('@'));
    }

    /** A header parameter (after the URI's closing '>', or anywhere in a header without one). */
    static String param(String value, String name) {
        if (value == null) {
            return null;
        }
        String params = value.substring(value.lastIndexOf('>') + 1);
        Matcher m = Pattern.compile(";\\s*" + name + "(=([^;,\\s]*))?", Pattern.CASE_INSENSITIVE).matcher(params);
        return m.find() ? (m.group(2) != null ? m.group(2) : "") : null;
    }

    /** The parameters of a Digest Authorization header, null if none. */
    static Map<String, String> digest(String value) {
        if (value == null || !value.trim().regionMatches(true, 0, "Digest", 0, 6)) {
            return null;
        }
        Map<String, String> params = new HashMap<String, String>();
        Matcher m = PARAM.matcher(value.trim().substring(6));
        while (m.find()) {
            params.put(m.group(1).toLowerCase(), m.group(3) != null ? m.group(3) : m.group(2));
        }
        return params;
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.ISO_8859_1));
            return String.format("%032x", new BigInteger(1, d));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private String random(int bytes) {
        return new BigInteger(bytes * 8, random).toString(16);
    }

    private String branch() {
        return "z9hG4bK" + random(8);
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "SipStandIn");
        t.setDaemon(true);
        t.start();
    }
}
