/*
 * Holds the SIP stack's settings as static state, so no instance is ever made. Seven fields can be
 * set, and the rest are fixed constants that can only be changed by editing this class. Every
 * getter returns the field's current value on each call, so a setter only affects reads made after
 * it. The counts of transaction servers, request servers and trusted stores are all 0, and their
 * indexed getters throw for every index; a caller that loops from 0 to count minus 1 never calls
 * them. TLS keystore getters return null and the listen point list is empty.
 */
package com.oblezo.sip.stack.util;

import com.oblezo.sip.stack.transport.Transport;

import java.util.Collections;
import java.util.List;

/**
 * Static configuration of the SIP stack, read by SipUserAgent.initialize()
 * (SipTimer, TransactionManager, TransportManager, UdpQueue, UACore).
 * <p>
 * The defaults are the stack's own default values (see Transaction, ClientTransaction,
 * ClientInviteTransaction, ServerTransaction, ServerInviteTransaction, TcpTransport,
 * TlsTransport, UdpTransport, TransportManager, SipTimer). Times are in milliseconds.
 * No listen points, transaction servers or request servers are configured here:
 * the application adds its listen points and servers itself.
 */
abstract public class SipConfiguration {

    // Values the application sets before initializing the stack
    private static int udpQueueMaxSize = 200;
    /**
     * The setters store any int as given, so callers must keep minUdpParsers at or below
     * maxUdpParsers themselves.
     */
    private static int minUdpParsers = 2;
    private static int maxUdpParsers = 10;
    /**
     * TCP and TLS each have their own connection limit, both 200 by default.
     */
    private static int maxTcpConnections = 200;
    private static int maxTlsConnections = 200;
    private static int timerThreads = 10;
    /**
     * The only boolean with a setter; the Via received check, forced rport and DNS single
     * transport flags below are fixed.
     */
    private static boolean viaRPortCheck = false;

    // UDP
    private static final int UDP_INSPECTION_INTERVAL = 10000;
    private static final int UDP_TRAFFIC_CLASS = 1;

    // Via / DNS
    private static final boolean VIA_RECEIVED_CHECK = true;
    private static final boolean FORCE_RPORT = false;
    private static final boolean DNS_SINGLE_TRANSPORT = false;

    // TCP / TLS connections
    private static final long TCP_KEEP_ALIVE = 5 * 60 * 1000L;
    /**
     * 5 * 60 * 1000L is 300000 ms, five minutes, held as a long to match getTlsKeepAlive's return
     * type.
     */
    private static final long TLS_KEEP_ALIVE = 5 * 60 * 1000L;
    /**
     * Both cleaning intervals are 60000 ms, one minute.
     */
    private static final long TCP_CLEANING_INTERVAL = 60 * 1000L;
    private static final long TLS_CLEANING_INTERVAL = 60 * 1000L;
    /**
     * CRLF keep-alive is off, and its ping and pong times are 0.
     */
    private static final boolean TCP_CRLF_KEEP_ALIVE = false;
    private static final long TCP_CRLF_KEEP_ALIVE_SEND_PING = 0;
    private static final long TCP_CRLF_KEEP_ALIVE_WAIT_PONG = 0;

    // Server transactions
    private static final int SERVER_ACK_TIMEOUT = 32000;
    private static final int SERVER_LIVE_AFTER_COMPLETED = 32000;
    /**
     * 5 * 60 * 1000 is 300000 ms, five minutes, kept as an int like the other transaction times.
     */
    private static final int SERVER_LIVE_WITHOUT_SEND_ANSWER = 5 * 60 * 1000;
    private static final int SERVER_LIVE_AFTER_CONFIRMED = 10000;
    private static final int SERVER_FIRST_RETRANSMISSION = 500;  // T1
    private static final int SERVER_MAX_RETRANSMISSION = 4000;   // T2

    // Client transactions
    private static final int CLIENT_RESPONSE_TIMEOUT = 32000;    // 64*T1
    /**
     * The response wait grows with progress: 32000 ms at first, 50000 ms after trying and 120000
     * ms after ringing.
     */
    private static final int CLIENT_RESPONSE_TIMEOUT_AFTER_TRYING = 50000;
    private static final int CLIENT_RESPONSE_TIMEOUT_AFTER_RINGING = 120000;
    private static final int CLIENT_LIVE_AFTER_COMPLETED = 10000;
    /**
     * An INVITE client transaction lives 32000 ms after completion, while others live 10000 ms.
     */
    private static final int CLIENT_INVITE_LIVE_AFTER_COMPLETED = 32000;
    private static final int CLIENT_FIRST_RETRANSMISSION = 500;  // T1
    private static final int CLIENT_MAX_RETRANSMISSION = 4000;   // T2

    /**
     * 70 is the usual starting Max-Forwards value for a new SIP request.
     */
    private static final int MAX_FORWARDS = 70;
    private static final boolean USE_ALWAYS_CONTENT_LENGTH = false;

    /**
     * The constructor is private and the class is abstract, so neither an instance nor an outside
     * subclass can be created.
     */
    private SipConfiguration() {}

    /**
     * There is no range check, so a zero or negative size is stored unchanged.
     */
    public static void setUdpQueueMaxSize(int size) {
        udpQueueMaxSize = size;
    }

    public static void setMinUdpParsers(int n) {
        minUdpParsers = n;
    }

    public static void setMaxUdpParsers(int n) {
        maxUdpParsers = n;
    }

    public static void setMaxTcpConnections(int n) {
        maxTcpConnections = n;
    }

    public static void setMaxTlsConnections(int n) {
        maxTlsConnections = n;
    }

    public static void setTimerThreads(int n) {
        timerThreads = n;
    }

    public static void setViaRPortCheck(boolean check) {
        viaRPortCheck = check;
    }

    /**
     * Returns 0, so getTransactionServer is never reached by a loop bounded by this count.
     */
    public static int getTransactionServerNumber() {
        return 0;
    }

    /** {className, method, ...} of the i-th transaction server */
    public static String[] getTransactionServer(int i) {
        // Throws for every i, including 0, because no transaction server is configured.
        throw new IndexOutOfBoundsException("no transaction server " + i);
    }

    public static int getRequestServerNumber() {
        return 0;
    }

    /** {className, method, ...} of the i-th request server */
    public static String[] getRequestServer(int i) {
        // Throws for every i, in line with getRequestServerNumber returning 0.
        throw new IndexOutOfBoundsException("no request server " + i);
    }

    public static int getUdpQueueMaxSize() {
        return udpQueueMaxSize;
    }

    public static int getMinUdpParsers() {
        return minUdpParsers;
    }

    public static int getMaxUdpParsers() {
        return maxUdpParsers;
    }

    /**
     * Returns UDP_INSPECTION_INTERVAL, which is 10000 ms.
     */
    public static int getUdpInspection() {
        return UDP_INSPECTION_INTERVAL;
    }

    public static int getUdpTrafficClass() {
        return UDP_TRAFFIC_CLASS;
    }

    public static boolean getViaReceivedCheck() {
        return VIA_RECEIVED_CHECK;
    }

    public static boolean getViaRPortCheck() {
        return viaRPortCheck;
    }

    public static boolean getForceRPort() {
        return FORCE_RPORT;
    }

    public static boolean getDnsSingleTransport() {
        return DNS_SINGLE_TRANSPORT;
    }

    public static int getMaxTcpConnections() {
        return maxTcpConnections;
    }

    public static int getMaxTlsConnections() {
        return maxTlsConnections;
    }

    public static long getTcpKeepAlive() {
        return TCP_KEEP_ALIVE;
    }

    public static long getTlsKeepAlive() {
        return TLS_KEEP_ALIVE;
    }

    public static boolean getTcpCRLFKeepAlive() {
        return TCP_CRLF_KEEP_ALIVE;
    }

    public static long getTcpCRLFKeepAliveSendPingMs() {
        return TCP_CRLF_KEEP_ALIVE_SEND_PING;
    }

    public static long getTcpCRLFKeepAliveWaitPongMs() {
        return TCP_CRLF_KEEP_ALIVE_WAIT_PONG;
    }

    public static long getTcpCleaningInterval() {
        return TCP_CLEANING_INTERVAL;
    }

    public static long getTlsCleaningInterval() {
        return TLS_CLEANING_INTERVAL;
    }

    /**
     * No keystore is configured, so callers must handle null here and in the two password getters.
     */
    public static String getTlsKeyStoreFile() {
        return null;
    }

    public static String getTlsKeyStorePass() {
        return null;
    }

    public static String getTlsKeyStoreKeyPass() {
        return null;
    }

    /**
     * Returns 0, which matches getTlsTrustedFile and getTlsTrustedPass throwing for every index.
     */
    public static int getTlsTrustedNumber() {
        return 0;
    }

    public static String getTlsTrustedFile(int i) {
        throw new IndexOutOfBoundsException("no trusted store " + i);
    }

    public static String getTlsTrustedPass(int i) {
        throw new IndexOutOfBoundsException("no trusted store " + i);
    }

    /** Configured listen points of a transport: none, the application adds its own */
    public static List<ListenPointConfig> getListenPoints(Transport transport) {
        // The transport argument is ignored. Collections.emptyList is immutable, so adding to the
        // returned list throws UnsupportedOperationException.
        return Collections.emptyList();
    }

    /**
     * The setter accepts any int, so a zero or negative count reaches the timer unchanged.
     */
    public static int getTimerThreads() {
        return timerThreads;
    }

    public static int getServerAckTimeout() {
        return SERVER_ACK_TIMEOUT;
    }

    public static int getServerLiveAfterCompleted() {
        return SERVER_LIVE_AFTER_COMPLETED;
    }

    public static int getServerLiveWithoutSendAnswer() {
        return SERVER_LIVE_WITHOUT_SEND_ANSWER;
    }

    public static int getServerLiveAfterConfirmed() {
        return SERVER_LIVE_AFTER_CONFIRMED;
    }

    public static int getServerFirstRetransmission() {
        return SERVER_FIRST_RETRANSMISSION;
    }

    public static int getServerMaxRetransmission() {
        return SERVER_MAX_RETRANSMISSION;
    }

    /**
     * 32000 ms is the wait used before any trying or ringing response arrives.
     */
    public static int getClientResponseTimeout() {
        return CLIENT_RESPONSE_TIMEOUT;
    }

    public static int getClientResponseTimeoutAfterTrying() {
        return CLIENT_RESPONSE_TIMEOUT_AFTER_TRYING;
    }

    public static int getClientResponseTimeoutAfterRinging() {
        return CLIENT_RESPONSE_TIMEOUT_AFTER_RINGING;
    }

    public static int getClientLiveAfterCompleted() {
        return CLIENT_LIVE_AFTER_COMPLETED;
    }

    public static int getClientInviteLiveAfterCompleted() {
        return CLIENT_INVITE_LIVE_AFTER_COMPLETED;
    }

    public static int getClientFirstRetransmission() {
        return CLIENT_FIRST_RETRANSMISSION;
    }

    public static int getClientMaxRetransmission() {
        return CLIENT_MAX_RETRANSMISSION;
    }

    public static int getMaxForwards() {
        return MAX_FORWARDS;
    }

    /**
     * Returns false, and there is no setter to change it.
     */
    public static boolean getUseAlwaysContentLength() {
        return USE_ALWAYS_CONTENT_LENGTH;
    }
}
