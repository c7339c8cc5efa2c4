package com.oblezo.sip.stack.transport;

import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.util.SipCryptography;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Class TcpTransport contains a listen points table, a connection table,
 * static configure parameters and static methods to manage tcp connections.
 */
public class TcpTransport {
    /**
     * For debugging & tracing purposes
     */
    protected static final String TAG_CONNECTION = "TcpConnection";
    protected static final String TAG_WAIT_CONNECTION = "TcpWaitConnection";
    protected static final String TAG_SEND = "TcpSend";
    protected static final String TAG_RECEIVE = "TcpReceive";
    protected static final String TAG_CRLF_KEEP_ALIVE = "TcpKeepAlive";
    /**
     * Connection Table initial size.
     */
    private static final int CONNECTION_TABLE_INITIAL_SIZE = 100;
    /**
     * The connection Table.
     */
    private static TcpConnectionTable connectionTable;
    // Transport configure parameters
    /**
     * Maximum number of connections accepted = 200 by default.
     */
    private static int maxConnectionsAccepted = 200;
    /**
     * It is listen points table.
     */
    private static final ListenPointList listenPoints = new ListenPointList();
    /**
     * Stack thread pool.
     */
    private static final ExecutorService threadPool = Executors.newCachedThreadPool();
    /**
     * TCP server socket accept() blocks until getSoTimeout milliseconds. Default is
     * 1 second.
     */
    private static int soTimeout = 1000;
    /**
     * Timeout in TCP connection table return non-used connections.
     */
    private static long keepAlive = 5 * 60 * 1000L;
    /**
     * Interval of start cleaning up non-used connections.
     */
    private static long cleaningInterval = 60 * 1000L;
    /**
     * State is true when TCP CRLF Keep Alive is used, false - otherwise.
     */
    private static boolean CRLFKeepAlive = true;
    /**
     * CRLF Keep Alive ping interval in milliseconds.
     */
    private static long CRLFKeepAliveSendPingMs = 0;
    /**
     * CRLF Keep Alive wait-pong timeout in milliseconds.
     */
    private static long CRLFKeepAliveWaitPongMs = 0;
    /**
     * Counter message number in atomic way.
     */
    final static AtomicLong sendMessagesNumber = new AtomicLong();
    final static AtomicLong receiveMessagesNumber = new AtomicLong();

    /**
     * Create connection table. Call this method before any Connection is created
     */
    public static void createConnectionTable() {
        // cleaningInterval is passed by value here, so setCleaningInterval() has no effect on a
        // table that already exists. Until this runs, connectionTable is null, and clear() and
        // both send methods fail.
        connectionTable = new TcpConnectionTable(CONNECTION_TABLE_INITIAL_SIZE, cleaningInterval);
    }

    /**
     * Get Stack thread pool.
     *
     * @return pool.
     */
    public static ExecutorService getThreadPool() {
        return threadPool;
    }

    /**
     * Get the connection table.
     */
    public static TcpConnectionTable getConnectionTable() {
        return connectionTable;
    }

    /**
     * Is TCP transport on.
     *
     * @return true if TCP transport is on.
     */
    public static boolean isOn() {
        // Transport counts as on as soon as one listen point is registered, whatever state its
        // socket is in.
        return listenPoints.size() > 0;
    }

    /**
     * Gets TCP server socket accept() blocks time out in milliseconds.
     *
     * @return timeout
     */
    public static int getSoTimeout() {
        return soTimeout;
    }

    /**
     * Sets server socket timeout
     */
    public static void setSoTimeout(int soTimeout) throws SipException {
        // Sockets that are already open are updated first. The static value is stored only after
        // all of them accept it, and later addListenPoint() calls use that value.
        ListenPoint[] lps = listenPoints.getAllListenPoints();
        for (ListenPoint lp : lps) {
            try {
                ((TcpListenPoint) lp).serverSocket.setSoTimeout(soTimeout);
            } catch (Throwable e) {
                throw new SipException("SO_TIMEOUT", e);
            }
        }
        TcpTransport.soTimeout = soTimeout;
    }

    /**
     * Gets the maximum number of connections.
     *
     * @return connection number.
     */
    public static int getMaxConnectionsAccepted() {
        return maxConnectionsAccepted;
    }

    /**
     * Sets maximum number of connections.
     */
    public static void setMaxConnectionsAccepted(int maxConnections) {
        // The value is used as the ServerSocket backlog, so it only affects listen points added
        // afterwards. The default is 200.
        TcpTransport.maxConnectionsAccepted = maxConnections;
    }

    /**
     * Gets maximum persistent connection idle time.
     *
     * @return time in ms.
     */
    public static long getKeepAlive() {
        return keepAlive;
    }

    /**
     * Set maximum of persistent connection idle time.
     */
    public static void setKeepAlive(long keepAliveMs) {
        // The value is only stored here and is not checked.
        keepAlive = keepAliveMs;
    }

    /**
     * Sets interval of clean up connections that are idle more than Keep Alive timeout.
     */
    public static void setCleaningInterval(long cleaningIntervalMs) {
        cleaningInterval = cleaningIntervalMs;
    }

    /**
     * Gets interval of clean up connections that are idle more than Keep Alive timeout.
     *
     * @return idle time in ms.
     */
    public static long getCleaningInterval() {
        return cleaningInterval;
    }

    /**
     * Sets CRLF Keep Alive parameters.
     */
    public static void setCRLFKeepAlive(boolean enable, long sendPingMs, long waitPongMs) {
        // The three values are stored as given, with no checks. Both intervals are 0 until this is
        // called.
        CRLFKeepAlive = enable;
        CRLFKeepAliveSendPingMs = sendPingMs;
        CRLFKeepAliveWaitPongMs = waitPongMs;
    }

    /**
     * CRLF Keep Alive is on.
     *
     * @return true if CRLF Keep Alive algorithm enabled.
     */
    public static boolean getCRLFKeepAlive() {
        return CRLFKeepAlive;
    }

    /**
     * Gets CRLF Keep Alive send ping interval in milliseconds.
     *
     * @return CRLF ping interval in milliseconds.
     */
    public static long getCRLFKeepAliveSendPingMs() {
        return CRLFKeepAliveSendPingMs;
    }

    /**
     * Gets CRLF Keep Alive wait-pong timeout in milliseconds, e.g. time interval
     * ping pong wait for CR(13) LF(10) bytes.
     * If was not set it gets default parameter: (0)
     *
     * @return wait ping pong timeout in milliseconds.
     */
    public static long getCRLFKeepAliveWaitPongMs() {
        return CRLFKeepAliveWaitPongMs;
    }

    /**
     * Adds new listen point on the host and port.
     *
     * @param host to listen.
     * @param port.
     * @param subnetBitsNumber - bits number in subnet mask/24.
     * @return return true if the port was not assigned.
     * @throws SipException if can't open socket in the host, port address.
     */
    public static synchronized boolean addListenPoint(InetAddress host, int port, int subnetBitsNumber) throws SipException {
        // A host and port pair that is already registered returns false without opening a socket.
        // This method and removeListenPoint() are synchronized, so the check and the add below
        // cannot interleave with a removal.
        if (listenPoints.getListenPoint(host, port) != null) {
            return false;
        }
        ServerSocket serverSocket = null;
        try {
            // maxConnectionsAccepted is the queue length for pending connections, not a limit on
            // open connections.
            serverSocket = new ServerSocket(port, maxConnectionsAccepted, host);
            // The timeout stops accept() from blocking forever, so the wait thread can poll its
            // stop flag.
            serverSocket.setSoTimeout(soTimeout);
        } catch (IOException e) {
            throw new SipException("Can't open tcp server socket, address=" + host + ":" + port, e);
        }
        TcpListenPoint tlp = new TcpListenPoint(host, port, serverSocket);
        tlp.setSubnetBitsNumber(subnetBitsNumber);
        // The duplicate check above runs under the same lock, so this add is expected to succeed.
        if (!listenPoints.addListenPoint(tlp)) {
            // if we got here - it is programmer error !
            throw new SipException("developing error: can't add listen point");
        }
        return true;
    }

    /**
     * Tries to find free tcp port.
     *
     * @param host        ip-address.
     * @param minPort     min port number to search
     * @param maxPort     max port number to search
     * @param subnetBits  bits number in subnet mask/24.
     * @return found tcp port if we can open tcp conncetion in [minPort, maxPort] range.
     * @throws SipException if can't open tpc port in the range.
     */
    public static int addListenPointSearchFreePort(
            InetAddress host, int minPort, int maxPort, int subnetBits) throws SipException {
        // Ports are tried in ascending order and the first one that opens wins. For example, if
        // 5060 fails and 5061 opens, 5061 is returned. A port that is already registered or
        // already bound is skipped. If minPort > maxPort, no port is tried and the method throws.
        for (int port = minPort; port <= maxPort; port++) {
            try {
                if (addListenPoint(host, port, subnetBits)) {
                    return port;
                }
            } catch (SipException sipExc) {
            }
        }
        throw new SipException(
                "Can't open tcp socket in port range: " + minPort + ".." + maxPort + " at host: " + host);
    }

    /**
     * Removes Listen Point: tcp port and makes it unavailable. Closes existen sockets on this port.
     *
     * @param host    host address
     * @param port    tcp port number
     * @return true if the listen point was successfully removed.
     * @throws SipException on any error.
     */
    public static synchronized boolean removeListenPoint(InetAddress host, int port) throws SipException {
        // The point is removed from the list first so that senders stop finding it. Its socket and
        // accept thread are shut down afterwards.
        TcpListenPoint tlp = (TcpListenPoint) listenPoints.removeListenPoint(host, port);
        if (tlp == null) {
            return false;
        } else {
            tlp.close();
            // pleaseStop() also closes the server socket, which unblocks accept(). join() then
            // waits for the accept loop to finish while this method still holds the lock.
            tlp.tcpWaitConnectionThread.pleaseStop();
            try {
                // wait until thread is dead
                tlp.tcpWaitConnectionThread.join();
            } catch (InterruptedException e) {
            }
        }
        return true;
    }

    /**
     * Removes all listen points.
     */
    public static void removeAllListenPoints() {
        // This works on a snapshot array. A failure on one listen point is ignored so the rest are
        // still removed.
        ListenPoint[] lps = listenPoints.getAllListenPoints();
        for (ListenPoint lp : lps) {
            try {
                removeListenPoint(lp.getAddress(), lp.getPort());
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Clears the connection table.
     */
    public static void clear() {
        connectionTable.clear();
    }

    /**
     * Gets all listen points.
     *
     * @return array of all listen points.
     */
    public static ListenPoint[] getListenPoints() {
        return listenPoints.getAllListenPoints();
    }

    /**
     * Gets all listen points on host.
     *
     * @param host - host.
     * @return array of listen points on host.
     */
    public static ListenPoint[] getListenPoints(InetAddress host) {
        return listenPoints.getListenPoint(host);
    }

    /**
     * Gets tcp listen point on the host and port.
     *
     * @param host ip address
     * @param port tcp port
     * @return found listen point in list by pair host, tcp-port parameters
     */
    public static ListenPoint getListenPoint(InetAddress host, int port) {
        return listenPoints.getListenPoint(host, port);
    }

    /**
     * @param rawMessage - raw SIP message to send to transportDestination.
     * @param transportDestination - the remote transport address to get
     *                                      remote transport and host-port.
     * @param transportFlags - transport flags, e.g. the create flag.
     * @throws SipException if the remote address check fails.
     */
    public static void sendRawMessage(byte[] rawMessage, TransportInfo transportDestination, int transportFlags) throws SipException {
        // The remote address is checked before it is read. A non-TCP destination is a caller error
        // and throws. Offline and closed-listen-point cases are reported through transportError
        // and return normally.
        transportDestination.checkCurrentRemoteAddress();
        TransportHostPort remoteAddress = transportDestination.getCurrentRemoteAddress();
        if (remoteAddress.getTransport() != Transport.TCP) {
            throw new IllegalArgumentException("No TCP transport=" + remoteAddress.getTransport());
        }
        if (!isOn()) {
            Log.e(TAG_SEND, "TCP transport is off line, try to send: " + transportDestination +
                    " raw message");
            TransportManager.transportError(transportFlags, transportDestination, new RuntimeException("TCP transport is off line"));
            return;
        }
        ListenPoint listenPoint = transportDestination.getListenPoint(Transport.TCP);
        if (listenPoint.isClosed()) {
            Log.e(TAG_SEND, "TCP transport - listen point closed, try to send: "
                    + transportDestination + " raw message");
            TransportManager.transportError(transportFlags, transportDestination, new RuntimeException("TCP transport - listen point closed"));
            return;
        }
        // Without the create flag, the table returns null when no connection exists for the
        // destination, and the send fails instead of opening one.
        boolean createWithoutWait = TransportManager.isCreateFlag(transportFlags);

        searchConnection:
        while (true) {
            TcpConnection conn = connectionTable.get(transportDestination, createWithoutWait);
            if (conn == null) {
                if (Log.isLoggable(TAG_CONNECTION, Log.WARN)) {
                    Log.w(TAG_CONNECTION, "sendMessage (without CREATE) non exist connection:" + transportDestination);
                }
                TransportManager.transportError(transportFlags, transportDestination, new RuntimeException("Non exist tcp connection"));
                return;
            }
            // Marks the connection as used so the idle cleanup does not treat it as unused while
            // this send is running.
            conn.resetExpiredTime();

            while (true) {
                // Connection states are 0 for init, 1 for open and 2 for closed. Any other value
                // is read again until it becomes one of these three.
                switch (conn.getConnectionState()) {
                    case 0: // init
                        if (Log.isLoggable(TAG_CONNECTION, Log.DEBUG)) {
                            Log.d(TAG_CONNECTION, "sendMessage create outgoing connection:" + conn);
                        }
                        // The state is checked again under the connection lock so that only one
                        // sender opens the socket. A sender that loses the race sees the new state
                        // and goes back to the switch.
                        synchronized (conn) {
                            if (conn.getConnectionState() != 0) {
                                // state changed meanwhile - check it again
                                continue;
                            }
                            try {
                                conn.openSocketAndStreams();
                            } catch (IOException e) {
                                // The entry is removed from the table before the socket is closed,
                                // so other senders do not pick up a connection that failed to
                                // open.
                                connectionTable.remove(conn);
                                conn.closeSocketAndStreams();
                                String error = "sendMessage() can't open connection:" + conn;
                                Log.e(TAG_SEND, error, e);
                                TransportManager.transportError(transportFlags, transportDestination, e);
                                return;
                            }
                            // After the connection starts, control falls through to the write
                            // below, which uses the socket that was just opened.
                            conn.start();
                        }
                        break;
                    case 1: // open
                        if (Log.isLoggable(TAG_CONNECTION, Log.DEBUG)) {
                            Log.d(TAG_CONNECTION, "sendMessage: existed OPEN connection:" + conn);
                        }
                        break;
                    case 2: // closed
                        if (Log.isLoggable(TAG_CONNECTION, Log.DEBUG)) {
                            Log.d(TAG_CONNECTION, "sendMessage: found connection CLOSED, search again..." + conn);
                        }
                        // get connection again
                        continue searchConnection;
                    default:
                        continue;
                }
                // send raw message
                try {
                    // Any failure is passed to transportError, with no retry on another
                    // connection. The counter is incremented only after a write that did not
                    // throw.
                    conn.write(rawMessage);
                    if (Log.isLoggable(TAG_SEND, Log.DEBUG)) {
                        StringBuffer sb = new StringBuffer();
                        sb.append("\r\n========== Send =============\r\n");
                        sb.append("= transport TCP\r\n");
                        sb.append("= remote " + remoteAddress.getAddress().getHostAddress()).append(':').append(remoteAddress.getPort()).append("\r\n");
                        sb.append("= local  " + conn.getSocket().getLocalAddress().getHostAddress()).append(':').append(conn.getSocket().getLocalPort()).append("\r\n");
                        sb.append("= listen " + listenPoint.getAddress().getHostAddress()).append(':').append(listenPoint.getPort()).append("\r\n");
                        sb.append("=============================\r\n");
                        // Bytes are decoded with the platform default charset, and only for the
                        // debug dump.
                        sb.append(new String(rawMessage));
                        sb.append("===============================================================\r\n");
                        Log.d(TAG_SEND, sb.toString());
                    } else if (Log.isLoggable(TAG_SEND, Log.INFO)) {
                        Log.i(TAG_SEND, "Send: " + transportDestination + " raw message, length=" + rawMessage.length);
                    }
                    sendMessagesNumber.incrementAndGet();
                } catch (Throwable ioe) {
                    String error = "sendMessage() transport error"
                            + ", send: " + transportDestination + " raw message:" + new String(rawMessage);
                    Log.e(TAG_SEND, error, ioe);
                    TransportManager.transportError(transportFlags, transportDestination, ioe);
                }
                return;
            }
        }
    }

    /**
     * @param message              - Sip Message to send to transportDestination.
     * @param transportDestination - the remote transport address to get
     *                             remote transport and host-port.
     * @throws SipException if the remote address check fails.
     */
    public static void sendMessage(SipMessage message, TransportInfo transportDestination, int transportFlags) throws SipException {
        // This path is the same as sendRawMessage, with a SipMessage instead of bytes. Any change
        // to the state handling should be made in both methods.
        transportDestination.checkCurrentRemoteAddress();
        TransportHostPort remoteAddress = transportDestination.getCurrentRemoteAddress();
        if (remoteAddress.getTransport() != Transport.TCP) {
            throw new IllegalArgumentException("No TCP transport=" + remoteAddress.getTransport());
        }
        if (!isOn()) {
            Log.e(TAG_SEND, "TCP transport is off line, try to send: " + transportDestination + " message:" + message.toShortString(true));
            TransportManager.transportError(transportFlags, transportDestination, new RuntimeException("TCP transport is off line"));
            return;
        }
        ListenPoint listenPoint = transportDestination.getListenPoint(Transport.TCP);
        if (listenPoint.isClosed()) {
            Log.e(TAG_SEND, "TCP transport - listen point closed, try to send: " + transportDestination + " message:" + message.toShortString(true));
            TransportManager.transportError(transportFlags, transportDestination, new RuntimeException("TCP transport - listen point closed"));
            return;
        }
        boolean createWithoutWait = TransportManager.isCreateFlag(transportFlags);

        searchConnection:
        while (true) {
            TcpConnection conn = connectionTable.get(transportDestination, createWithoutWait);
            if (conn == null) {
                if (Log.isLoggable(TAG_CONNECTION, Log.WARN)) {
                    Log.w(TAG_CONNECTION, "sendMessage (without CREATE) non exist connection:" + transportDestination);
                }
                TransportManager.transportError(transportFlags, transportDestination, new RuntimeException("Non exist tcp connection"));
                return;
            }
            conn.resetExpiredTime();

            while (true) {
                switch (conn.getConnectionState()) {
                    case 0: // init
                        if (Log.isLoggable(TAG_CONNECTION, Log.DEBUG)) {
                            Log.d(TAG_CONNECTION, "sendMessage create outgoing connection:" + conn);
                        }
                        synchronized (conn) {
                            if (conn.getConnectionState() != 0) {
                                // state changed meanwhile - check it again
                                continue;
                            }
                            try {
                                conn.openSocketAndStreams();
                            } catch (IOException e) {
                                connectionTable.remove(conn);
                                conn.closeSocketAndStreams();
                                String error = "sendMessage() can't open connection:" + conn;
                                Log.e(TAG_SEND, error, e);
                                TransportManager.transportError(transportFlags, transportDestination, e);
                                return;
                            }
                            conn.start();
                        }
                        break;
                    case 1: // open
                        if (Log.isLoggable(TAG_CONNECTION, Log.DEBUG)) {
                            Log.d(TAG_CONNECTION, "sendMessage: existed OPEN connection:" + conn);
                        }
                        break;
                    case 2: // closed
                        if (Log.isLoggable(TAG_CONNECTION, Log.DEBUG)) {
                            Log.d(TAG_CONNECTION, "sendMessage: found connection CLOSED, search again..." + conn);
                        }
                        // get connection again
                        continue searchConnection;
                    default:
                        continue;
                }
                // send sip message
                try {
                    conn.write(message);
                    if (Log.isLoggable(TAG_SEND, Log.DEBUG)) {
                        StringBuffer sb = new StringBuffer();
                        sb.append("\r\n========== Send =============\r\n");
                        sb.append("= transport TCP\r\n");
                        sb.append("= remote " + remoteAddress.getAddress().getHostAddress()).append(':').append(remoteAddress.getPort()).append("\r\n");
                        sb.append("= local  " + conn.getSocket().getLocalAddress().getHostAddress()).append(':').append(conn.getSocket().getLocalPort()).append("\r\n");
                        sb.append("= listen " + listenPoint.getAddress().getHostAddress()).append(':').append(listenPoint.getPort()).append("\r\n");
                        // mark encrypted messages in the dump
                        if (SipCryptography.hasEncrypted(message)) {
                            sb.append("========= encrypted =========\r\n");
                        } else {
                            sb.append("=============================\r\n");
                        }
                        sb.append(message.toString());
                        sb.append("===============================================================\r\n");
                        Log.d(TAG_SEND, sb.toString());
                    } else if (Log.isLoggable(TAG_SEND, Log.INFO)) {
                        Log.i(TAG_SEND, "Send: " + transportDestination + message.toShortString(true));
                    }
                    sendMessagesNumber.incrementAndGet();
                } catch (Throwable ioe) {
                    String error = "sendMessage() transport error"
                            + ", send: " + transportDestination + " message:" + message.toShortString(true);
                    Log.e(TAG_SEND, error, ioe);
                    TransportManager.transportError(transportFlags, transportDestination, ioe);
                }
                return;
            }
        }
    }

    /**
     * Gets number of messages: sent of received.
     *
     * @param sendMessageNumber if true - get number of send messages, otherwise - received messages.
     * @return number of messages sent or received by transport.
     */
    public static long getMessagesNumber(boolean sendMessageNumber) {
        return sendMessageNumber ? sendMessagesNumber.get() : receiveMessagesNumber.get();
    }

    /**
     * Clear number of messages sent of received.
     *
     * @param sendMessageNumber if true - clear number of send messages, otherwise - received messages.
     */
    public static void clearMessagesNumber(boolean sendMessageNumber) {
        if (sendMessageNumber) {
            // Counters are reset independently of each other. After a reset, get returns only the
            // messages counted since then.
            sendMessagesNumber.set(0);
        } else {
            receiveMessagesNumber.set(0);
        }
    }

}
