/*
 * Stand-in for Facebook's chat server (chat.facebook.com:5222), the XMPP server the app's XMPPAdapter (stock Smack
 * 3.2.1) talks to, on 127.0.0.1: the stream and its features (no TLS offered), SASL X-FACEBOOK-PLATFORM checked
 * against the sessions FacebookStandIn issued (sig = md5 of the sorted parameters without sig, then the session
 * secret), resource binding and session, the roster (the user's friends in FacebookStandIn), presence, subscription
 * requests and chat messages routed between connected users by JID -<uid>@chat.facebook.com.
 * The users who are not connected are stand-in users a test or the start command drives: they come online and go
 * offline (presence to their connected friends), send messages and subscription requests, and the stanzas sent to
 * them are kept (received()).
 */
package com.dalsaren.stubs;

import com.facebook.android.FacebookStandIn;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class ChatStandIn {

    public static final String DOMAIN = "chat.facebook.com";
    private static final String CLIENT = "jabber:client";
    private static final String SASL = "urn:ietf:params:xml:ns:xmpp-sasl";
    private static final String MECHANISM = "X-FACEBOOK-PLATFORM";

    /** A stanza sent to a stand-in user: its sender, "message" or "presence", its type and the message body. */
    public static final class Received {
        public final String from;
        public final String kind;
        public final String type;
        public final String body;

        Received(String from, String kind, String type, String body) {
            this.from = from;
            this.kind = kind;
            this.type = type;
            this.body = body;
        }
    }

    private final Map<String, Client> clients = new HashMap<String, Client>(); // uid -> its bound connection
    private final Set<String> online = new HashSet<String>(); // stand-in users online
    private final Map<String, List<Received>> received = new HashMap<String, List<Received>>();
    private final SecureRandom random = new SecureRandom();
    private ServerSocket server;

    /** Starts serving on 127.0.0.1 at the given port (0 = ephemeral) and returns the port. */
    public int start(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread("chat stand-in") {
            @Override
            public void run() {
                try {
                    while (true) {
                        new Client(server.accept()).start();
                    }
                } catch (IOException e) {
                    // stopped
                }
            }
        };
        accept.setDaemon(true);
        accept.start();
        return server.getLocalPort();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Stops serving; the connected clients' streams are closed, on which they close their connections. */
    public synchronized void stop() throws IOException {
        server.close();
        for (Client c : clients.values()) {
            c.send("</stream:stream>");
        }
    }

    // ---- API for tests and the start command: the stand-in users

    /** A stand-in user comes online / goes offline: presence to the connected friends (and FQL online_presence). */
    public synchronized void setOnline(String uid, boolean on) {
        FacebookStandIn.setOnline(uid, on);
        if (on ? online.add(uid) : online.remove(uid)) {
            broadcast(jid(uid), uid, on);
        }
    }

    /** A stand-in user sends a chat message to a user; false when that user is not connected. */
    public synchronized boolean sendMessage(String fromUid, String toUid, String body) {
        return deliver(toUid, "<message from='" + jid(fromUid) + "' type='chat'><body>" + escape(body)
                + "</body></message>");
    }

    /** A stand-in user asks to see a user's presence; false when that user is not connected. */
    public synchronized boolean requestSubscription(String fromUid, String toUid) {
        return deliver(toUid, "<presence from='" + jid(fromUid) + "' type='subscribe'/>");
    }

    /** The stanzas sent to this stand-in user so far. */
    public synchronized List<Received> received(String uid) {
        List<Received> list = received.get(uid);
        return list == null ? new ArrayList<Received>() : new ArrayList<Received>(list);
    }

    // ---- routing

    private static String jid(String uid) {
        return "-" + uid + "@" + DOMAIN;
    }

    private static String uid(String jid) {
        int at = jid.indexOf('@');
        return jid.substring(jid.startsWith("-") ? 1 : 0, at < 0 ? jid.length() : at);
    }

    private boolean isOnline(String uid) {
        Client c = clients.get(uid);
        return online.contains(uid) || (c != null && c.available);
    }

    private boolean deliver(String toUid, String stanza) {
        Client to = clients.get(toUid);
        if (to == null) {
            return false;
        }
        to.send(stanza.replaceFirst("/?>", " to='" + to.jid + "'$0"));
        return true;
    }

    /** Presence of a user (from this JID) to its connected friends who sent their presence. */
    private void broadcast(String from, String uid, boolean on) {
        for (String friend : FacebookStandIn.friends(uid).keySet()) {
            Client c = clients.get(friend);
            if (c != null && c.available) {
                c.send("<presence from='" + from + "' to='" + c.jid + "'" + (on ? "" : " type='unavailable'") + "/>");
            }
        }
    }

    /** A message or a presence addressed to a user: to its connection, or kept when it is a stand-in user. */
    private synchronized void route(Client from, El stanza) {
        String toUid = uid(stanza.attrs.remove("to"));
        stanza.attrs.put("from", from.jid);
        if (!deliver(toUid, stanza.toXml(CLIENT))) {
            List<Received> list = received.get(toUid);
            if (list == null) {
                received.put(toUid, list = new ArrayList<Received>());
            }
            El body = stanza.child("body");
            list.add(new Received(from.uid, stanza.name, stanza.attrs.get("type"), body == null ? null : body.text()));
        }
    }

    private synchronized void presence(Client c, El stanza) {
        boolean on = !"unavailable".equals(stanza.attrs.get("type"));
        if (on && !c.available) {
            c.available = true;
            for (String friend : FacebookStandIn.friends(c.uid).keySet()) {
                if (isOnline(friend)) {
                    c.send("<presence from='" + jid(friend) + "' to='" + c.jid + "'/>");
                }
            }
        }
        c.available = on;
        broadcast(c.jid, c.uid, on);
    }

    private synchronized void bound(Client c) {
        Client old = clients.put(c.uid, c);
        if (old != null && old != c) {
            old.available = false;
        }
    }

    private synchronized void closed(Client c) {
        if (clients.get(c.uid) == c) {
            clients.remove(c.uid);
            if (c.available) {
                broadcast(c.jid, c.uid, false);
            }
        }
    }

    /** The roster: the user's friends. */
    private static String roster(String id, String uid) {
        StringBuilder sb = new StringBuilder("<iq type='result' id='" + escape(id) + "'><query xmlns='jabber:iq:roster'>");
        for (Map.Entry<String, String> friend : FacebookStandIn.friends(uid).entrySet()) {
            sb.append("<item jid='").append(jid(friend.getKey())).append("' name='").append(escape(friend.getValue()))
                    .append("' subscription='both'><group>Friends</group></item>");
        }
        return sb.append("</query></iq>").toString();
    }

    /** X-FACEBOOK-PLATFORM: the response answers our nonce and is signed with the session's secret. */
    private static String checkResponse(String response, String nonce) throws NoSuchAlgorithmException {
        Map<String, String> params = new TreeMap<String, String>();
        for (String pair : response.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String sig = params.remove("sig");
        FacebookStandIn.Session session = FacebookStandIn.session(params.get("session_key"));
        if (sig == null || session == null || !nonce.equals(params.get("nonce"))) {
            return null;
        }
        StringBuilder signed = new StringBuilder();
        for (Map.Entry<String, String> p : params.entrySet()) {
            signed.append(p.getKey()).append('=').append(p.getValue());
        }
        byte[] md5 = MessageDigest.getInstance("MD5").digest(
                signed.append(session.secret).toString().getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, md5)).equals(sig) ? session.uid : null;
    }

    /** One client connection: reads its stream with StAX, one stanza at a time. */
    private final class Client extends Thread {
        final Socket socket;
        final OutputStream out;
        String nonce;
        String uid; // set by the SASL success
        String jid; // full JID, set by the resource binding
        volatile boolean available;

        Client(Socket socket) throws IOException {
            super("chat stand-in client");
            setDaemon(true);
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        void send(String xml) {
            try {
                synchronized (out) {
                    out.write(xml.getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
            } catch (IOException e) {
                // the connection is gone; its reader ends it
            }
        }

        @Override
        public void run() {
            try {
                XMLInputFactory factory = XMLInputFactory.newDefaultFactory();
                factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
                XMLStreamReader r = factory.createXMLStreamReader(socket.getInputStream(), "UTF-8");
                while (r.hasNext()) {
                    int event = r.next();
                    if (event == XMLStreamConstants.START_ELEMENT && "stream".equals(r.getLocalName())) {
                        // a stream (re)start: after the SASL success the client opens a new one inside the old
                        send("<?xml version='1.0'?><stream:stream xmlns='jabber:client' "
                                + "xmlns:stream='http://etherx.jabber.org/streams' id='" + hex(8) + "' from='"
                                + DOMAIN + "' version='1.0'><stream:features>" + (uid == null
                                ? "<mechanisms xmlns='" + SASL + "'><mechanism>" + MECHANISM + "</mechanism></mechanisms>"
                                : "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/>"
                                        + "<session xmlns='urn:ietf:params:xml:ns:xmpp-session'/>")
                                + "</stream:features>");
                    } else if (event == XMLStreamConstants.START_ELEMENT) {
                        stanza(El.read(r));
                    }
                    // the client's </stream:stream> is followed by its closing the connection
                }
            } catch (Exception e) {
                // the client went away
            } finally {
                closed(this);
                try {
                    socket.close();
                } catch (IOException e) {
                    // closed already
                }
            }
        }

        private void stanza(El e) throws Exception {
            String type = e.attrs.get("type");
            String id = e.attrs.get("id");
            if ("auth".equals(e.name)) {
                if (MECHANISM.equals(e.attrs.get("mechanism"))) {
                    nonce = hex(16);
                    send("<challenge xmlns='" + SASL + "'>" + base64("version=1&method=auth.xmpp_login&nonce=" + nonce)
                            + "</challenge>");
                } else {
                    send("<failure xmlns='" + SASL + "'><invalid-mechanism/></failure>");
                }
            } else if ("response".equals(e.name)) {
                uid = nonce == null ? null
                        : checkResponse(new String(Base64.getDecoder().decode(e.text().trim()), StandardCharsets.UTF_8), nonce);
                nonce = null;
                send(uid != null ? "<success xmlns='" + SASL + "'/>"
                        : "<failure xmlns='" + SASL + "'><not-authorized/></failure>");
            } else if (uid == null) {
                // nothing else is taken before the authentication
            } else if ("iq".equals(e.name) && e.child("bind") != null) {
                El resource = e.child("bind").child("resource");
                jid = jid(uid) + "/" + (resource == null ? "standin" : resource.text());
                bound(this);
                send("<iq type='result' id='" + escape(id) + "'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><jid>"
                        + escape(jid) + "</jid></bind></iq>");
            } else if ("iq".equals(e.name) && e.child("session") != null) {
                send("<iq type='result' id='" + escape(id) + "'/>");
            } else if ("iq".equals(e.name) && e.child("query") != null && "jabber:iq:roster".equals(e.child("query").ns)
                    && "get".equals(type)) {
                send(roster(id, uid));
            } else if ("iq".equals(e.name) && ("get".equals(type) || "set".equals(type))) {
                send("<iq type='error' id='" + escape(id) + "'><error type='cancel'><service-unavailable "
                        + "xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
            } else if (("message".equals(e.name) || "presence".equals(e.name)) && e.attrs.get("to") != null) {
                route(this, e);
            } else if ("presence".equals(e.name)) {
                presence(this, e);
            }
        }

        private String hex(int bytes) {
            byte[] b = new byte[bytes];
            random.nextBytes(b);
            return String.format("%0" + (bytes * 2) + "x", new BigInteger(1, b));
        }
    }

    /** A stanza read from the stream: name, namespace, attributes, children and text. */
    private static final class El {
        final String name;
        final String ns;
        final Map<String, String> attrs = new LinkedHashMap<String, String>();
        final List<Object> content = new ArrayList<Object>(); // El or String

        El(String name, String ns) {
            this.name = name;
            this.ns = ns == null ? "" : ns;
        }

        static El read(XMLStreamReader r) throws XMLStreamException {
            El e = new El(r.getLocalName(), r.getNamespaceURI());
            for (int i = 0; i < r.getAttributeCount(); i++) {
                String prefix = r.getAttributePrefix(i);
                e.attrs.put((prefix == null || prefix.isEmpty() ? "" : prefix + ":") + r.getAttributeLocalName(i),
                        r.getAttributeValue(i));
            }
            while (true) {
                int event = r.next();
                if (event == XMLStreamConstants.START_ELEMENT) {
                    e.content.add(read(r));
                } else if (event == XMLStreamConstants.CHARACTERS || event == XMLStreamConstants.CDATA) {
                    e.content.add(r.getText());
                } else if (event == XMLStreamConstants.END_ELEMENT) {
                    return e;
                }
            }
        }

        El child(String childName) {
            for (Object o : content) {
                if (o instanceof El && ((El) o).name.equals(childName)) {
                    return (El) o;
                }
            }
            return null;
        }

        String text() {
            StringBuilder sb = new StringBuilder();
            for (Object o : content) {
                if (o instanceof String) {
                    sb.append(o);
                }
            }
            return sb.toString();
        }

        String toXml(String parentNs) {
            StringBuilder sb = new StringBuilder("<").append(name);
            if (!ns.equals(parentNs)) {
                sb.append(" xmlns='").append(escape(ns)).append('\'');
            }
            for (Map.Entry<String, String> a : attrs.entrySet()) {
                sb.append(' ').append(a.getKey()).append("='").append(escape(a.getValue())).append('\'');
            }
            sb.append('>');
            for (Object o : content) {
                sb.append(o instanceof El ? ((El) o).toXml(ns) : escape((String) o));
            }
            return sb.append("</").append(name).append('>').toString();
        }
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("'", "&apos;").replace("\"", "&quot;");
    }
}
