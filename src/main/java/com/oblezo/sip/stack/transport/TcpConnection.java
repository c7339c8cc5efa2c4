/*
 * Manages one SIP-over-TCP connection and runs as its own thread that reads messages until the
 * stream fails or the connection is closed. The connection is either built from a TransportInfo
 * and then opened with openSocketAndStreams(), or wrapped around an accepted socket, whose streams
 * open at once. start() must follow opening, because run() exits unless the state is OPEN. Writes
 * from any thread lock on the output stream. Received data is either an encrypted frame marked by
 * a two-byte signature or plain SIP text; parsed messages go to a thread pool, null parse results
 * drive CRLF PING/PONG keep-alive, and every received item pushes the expiry time forward, which
 * the connection table reads to drop stale connections.
 */
package com.oblezo.sip.stack.transport;

import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.util.SipCryptography;
import com.oblezo.sip.stack.util.SipTimer;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Represents client or server TCP connection
 *
 */
public class TcpConnection extends Thread {
    private static final String TAG_CONNECTION = "TcpConnection";
    private static final String TAG_RECEIVE = "TcpReceive";
    private static final String TAG_CRLF_KEEP_ALIVE = "TcpKeepAlive";

    /** Connection has been created but socket has not been opened */
    final static int CREATED    = 0;
    /** Socket has opened, server or client mode */
    final static int OPEN       = 1;
    /** Socket has closed, server or client mode */
    final static int CLOSED     = 2;

    /** CRLF which server use for answering for CRLF */
    static final byte[] PONG = { 0x0D, 0x0A };
    /** CRLF CRLF which client sends to server */
    static final byte[] PING = { 0x0D, 0x0A, 0x0D, 0x0A };

    
    /**
     * Unique per connection, taken from idGenerator, and shown in toString() and so in the thread
     * name.
     */
    private int id;
    private int state;
    private Socket socket;
    private OutputStream outStream;
    private InputStream inStream;
    private TransportInfo transportInfo;
    /**
     * Absolute time in milliseconds after which the connection table treats this connection as
     * expired; moved forward by resetExpiredTime().
     */
    private long expiredTime;
    /** local address of the socket */
    private InetAddress localSocketAddress;
    /** local port of the socket */
    private int localSocketPort;

    private static AtomicInteger idGenerator = new AtomicInteger();
    private boolean openAsServer = false;
    /**
     * Kept true while the connection table holds this connection, so that table removal from
     * several paths takes effect only once.
     */
    private boolean inTable;
    /**
     * Pending keep-alive timer job, or null when none is scheduled; replaced by
     * startCRLFKeepAlive() and cleared by stopCRLFKeepAlive() and pongTimeout().
     */
    private TcpKeepAliveCRLFJob keepAliveCRLFJob;

    int getConnectionState() {
        return state;
    }

    String getConnectionStateName() {
        String s;
        switch (state) {
        case CREATED:
            s = "CREATED";
            break;
        case OPEN:
            s = "OPEN";
            break;
        case CLOSED:
            s = "CLOSED";
            break;
        default:
            s = "illegal state:" + state;
        }
        return s;
    }

    /**
     * Seconds left until expiry, rounded down and clamped at zero; for example 5500 ms ahead gives
     * 5, and a time already past gives 0.
     */
    private long getTimeBeforeRemove() {
        long s = (expiredTime - System.currentTimeMillis()) / 1000;
        if (s < 0) {
            s = 0;
        }
        return s;
    }

    boolean isInTable() {
        return inTable;
    }

    void setInTable(boolean inTable) {
        this.inTable = inTable;
    }

    long getExpiredTime() {
        return expiredTime;
    }

    TransportInfo getTransportInfo() {
        return transportInfo;
    }

    Socket getSocket() {
        return socket;
    }

    /**
     * Expiry becomes now plus the transport keep-alive, so with a keep-alive of 30000 the
     * connection may be removed 30 seconds after the last received item.
     */
    final void resetExpiredTime() {
        expiredTime = System.currentTimeMillis() + TcpTransport.getKeepAlive();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("TcpCon");
        sb.append(openAsServer ? "(s)" : "(c)");
        sb.append('#');
        sb.append(id);
        sb.append(" remote: ");
        TransportHostPort remoteAddress = transportInfo.getCurrentRemoteAddress();
        sb.append(remoteAddress.getAddress().getHostAddress());
        sb.append(':');
        sb.append(remoteAddress.getPort());
        if (localSocketAddress != null) {
            sb.append(" local: ");
            sb.append(localSocketAddress.getHostAddress());
            sb.append(':');
            sb.append(localSocketPort);
        }
        sb.append(" lp:");
        sb.append(transportInfo.getListenPoint(Transport.TCP));
        sb.append(' ');
        sb.append(getConnectionStateName());
        sb.append(' ');
        sb.append(getTimeBeforeRemove());
        sb.append("s");
        return sb.toString();
    }

    /**
     * Constructor for an outbound (client) connection; the socket is not opened yet.
     * 
     * @param transportInfo
     */
    TcpConnection(TransportInfo transportInfo) {
        // The state is set to CREATED explicitly, so run() will refuse to start until
        // openSocketAndStreams() has set it to OPEN.
        resetExpiredTime();
        this.transportInfo = transportInfo;
        
        id = idGenerator.incrementAndGet();
        state = CREATED;
    }

    /**
     * Constructor when incoming new connection was accepted as server
     * 
     * @param sock
     * @param tlp
     * @throws IOException
     */
    TcpConnection(Socket sock, TcpListenPoint tlp) throws IOException {
        // The state is never assigned here directly; openStreams() sets it to OPEN before the
        // constructor returns.
        resetExpiredTime();
        
        this.openAsServer = true;
        
        socket = sock;
        
        // For an accepted socket the remote side is the peer's address and port, paired with the
        // listen point that accepted it.
        transportInfo = new TransportInfo(socket.getInetAddress(), socket.getPort(), tlp);
        
        id = idGenerator.incrementAndGet();
        
        openStreams();
    }

    /**
     * Opens client socket and open input/output streams.
     * Using in client mode.
     * 
     * @throws IOException
     */
    void openSocketAndStreams() throws IOException {
        TransportHostPort remoteAddress = transportInfo.getCurrentRemoteAddress();

        ListenPoint listenPoint = transportInfo.getListenPoint(Transport.TCP);
        
        // Binding to the listen point's address with local port 0 lets the system choose a free
        // local port on that interface.
        socket = new Socket(remoteAddress.getAddress(), remoteAddress.getPort(), listenPoint.getAddress(), 0);
        
        if (Log.isLoggable(TAG_CONNECTION, Log.DEBUG)) {
            Log.d(TAG_CONNECTION, "open tcp client socket: remoteHost=" + remoteAddress.getAddress().getHostAddress()
                    + " remotePort=" + remoteAddress.getPort() + " localHost=" + socket.getLocalAddress()
                    + " localPort=" + socket.getLocalPort());
        }

        openStreams();
    }

    /**
     * Opens streams as server while accept(), or as client while opening.
     * 
     * @throws IOException
     */
    private void openStreams() throws IOException {
        // The local address and port are cached because toString() and the received-message dump
        // still need them after the socket is set to null on close.
        localSocketAddress = socket.getLocalAddress();
        localSocketPort = socket.getLocalPort();
        
        // If remote party connected but sends nothing, reads time out
        socket.setSoTimeout(TcpTransport.getSoTimeout());
        outStream = socket.getOutputStream();
        // The buffered stream is required because run() uses mark() and reset() to peek at the
        // first two bytes of each message.
        inStream = new BufferedInputStream(new InputStreamWrapper(socket.getInputStream()));

        state = OPEN;
        
        // The thread name is set after the state becomes OPEN, so log lines that use getName()
        // show the real address pair and state.
        setName(toString());

        // Only the client side schedules PING sending; the server side only answers PINGs it
        // receives in run().
        if (!openAsServer && TcpTransport.getCRLFKeepAlive()) {
            startCRLFKeepAlive();
        }
    }

    /**
     * The CLOSED check makes repeated calls do nothing. The keep-alive job is stopped first so the
     * timer no longer targets this connection, and each close is wrapped separately so a failure
     * on one stream still lets the others close.
     */
    void closeSocketAndStreams() {
        if (state != CLOSED) {
            stopCRLFKeepAlive();

            state = CLOSED;
            try {
                inStream.close();
                inStream = null;
            } catch (Throwable t) {
            }
            try {
                outStream.close();
                outStream = null;
            } catch (Throwable t) {
            }
            try {
                socket.close();
                socket = null;
            } catch (Throwable t) {
            }
            socket = null;
        }
    }

    /**
     * Writes bytes as given, with no encryption; used for the PING and PONG keep-alive sequences.
     */
    void write(final byte[] rawMessage) throws SipException, IOException {
        // Lock at stream level rather than connection level
        synchronized (outStream) {
            outStream.write(rawMessage, 0, rawMessage.length);
            outStream.flush();
        }
    }
    
    /**
     * Writes a SIP message (request or response) into this connection,
     * encrypted if the message is marked as encrypted.
     * 
     * @param message SIP message
     * @throws SipException message is not a valid SIP message
     * @throws IOException
     */
    void write(final SipMessage message) throws SipException, IOException {
        // Lock at stream level rather than connection level
        synchronized (outStream) {
            // Plain messages are streamed straight into the socket; encrypted ones first get a
            // forced Content-Length, are serialized to bytes, encrypted as a whole and written in
            // a single call, all under the same lock, so no other writer can interleave.
            if (!SipCryptography.hasEncrypted(message)) {
                message.writeTo(outStream);
            } else {
                message.forceContentLength();
                byte[] plaintext = message.getMessageAsBytes();
                SipCryptography cryptography = SipCryptography.getInstance();
                byte[] ciphertext = cryptography.encrypt(plaintext);
                outStream.write(ciphertext);
            }
            
            outStream.flush();
        }
    }

    
    /**
     * Loops because a single read() may return fewer bytes than asked. The return value is the
     * number actually read: asking for 100 and getting 60 and then 40 returns 100, while end of
     * stream after 60 returns 60, which the caller compares against the expected length.
     */
    private static int readExactly(InputStream is, byte[] buffer, int length) throws IOException {
        int offset = 0;
        do {
            // read may return fewer bytes than requested
            int size = is.read(buffer, offset, length);
            if (size == -1) {
                break;
            }
            length -= size;
            offset += size;
        } while (length != 0);
        return offset;
    }
        
    /**
     * This thread is always running for a connection.
     * Continuously reads incoming SIP messages until closed, Socket disconnect or exception.
     */
    public void run() {
        if (Log.isLoggable(TAG_CONNECTION, Log.DEBUG)) {
            Log.d(TAG_CONNECTION, getName() + " started connection thread...");
        }

        // check state
        if (state != OPEN) {
            Log.e(TAG_CONNECTION, "Wrong state to run connection thread: " + getConnectionStateName()
                    + ". Expected OPEN.");
            return;
        }
    
        // Becomes true after one CRLF unit on the server side, so that a second consecutive unit
        // counts as a full CRLF CRLF PING.
        boolean isPrevCRLF = false;
        while (state != CLOSED) {
            boolean isEncrypted;
            SipMessage message;
            try {
                isEncrypted = false;
                // Peeks two bytes and rewinds; if they are 'x' followed by '*', the frame is
                // encrypted, the two signature bytes are skipped and the next two bytes give the
                // ciphertext length.
                inStream.mark(2);
                int sig0 = inStream.read();
                int sig1 = inStream.read();
                inStream.reset();
                if (sig0 == 'x' && sig1 == '*') {
                    isEncrypted = true;
                    inStream.read();
                    inStream.read();
                    int ch0 = inStream.read();
                    int ch1 = inStream.read();
                    // End of stream inside the frame header is reported as an I/O error, which
                    // ends the loop.
                    if (ch0 == -1 || ch1 == -1) {
                        throw new IOException("tcp closed after encryption signature");
                    }
                    int length = SipCryptography.getLength(ch0, ch1);
                    byte[] ciphertext = new byte[length];
                    int nRead = readExactly(inStream, ciphertext, length);
                    if (nRead != length) {
                        throw new IOException("tcp closed during reading encrypted message, read " + nRead + " of " + length);
                    }
                    SipCryptography cryptography = SipCryptography.getInstance();
                    byte[] plaintext = cryptography.decrypt(ciphertext, 0, length);
                    message = SipMessage.parse(plaintext);
                    SipCryptography.setEncrypted(message);
                } else {
                    // The keep-alive flag is passed to the parser, which returns null for a CRLF
                    // unit handled below.
                    message = SipMessage.parse(inStream, TcpTransport.getCRLFKeepAlive());
                }

                // Any received item, a CRLF included, keeps the connection from expiring.
                resetExpiredTime();
                
                if (message == null) {
                    // With keep-alive turned off, CRLF units are only logged and reading goes on.
                    if (!TcpTransport.getCRLFKeepAlive()) {
                        Log.w(TAG_CRLF_KEEP_ALIVE, "incoming CRLF ignored");
                        continue;
                    }

                    // server side
                    if (openAsServer) {
                        // A PONG is sent only on the second consecutive unit: CRLF sets the flag,
                        // and the next CRLF sends PONG and clears it. If sending fails,
                        // closeConnection() sets CLOSED, so the loop ends at the next condition
                        // check.
                        if (isPrevCRLF) {
                            try {
                                if (Log.isLoggable(TAG_CRLF_KEEP_ALIVE, Log.DEBUG)) {
                                    Log.d(TAG_CRLF_KEEP_ALIVE, "incoming PING, send PONG " + toString());
                                }
                                write(PONG);
                            } catch (Throwable t) {
                                Log.e(TAG_CRLF_KEEP_ALIVE, "exception during sending PONG " + toString(), t);
                                closeConnection();
                            }
                            isPrevCRLF = false;
                        } else {
                            if (Log.isLoggable(TAG_CRLF_KEEP_ALIVE, Log.DEBUG)) {
                                Log.d(TAG_CRLF_KEEP_ALIVE, "incoming HALF PING " + toString());
                            }
                            isPrevCRLF = true;
                        }
                    } else {
                        // client side
                        if (Log.isLoggable(TAG_CRLF_KEEP_ALIVE, Log.DEBUG)) {
                            Log.d(TAG_CRLF_KEEP_ALIVE, "incoming PONG " + toString());
                        }
                        // On the client, a received PONG reschedules the keep-alive job, which
                        // replaces any pending one.
                        startCRLFKeepAlive();
                        isPrevCRLF = false;
                    }

                    continue;
                }
                
                // A real message breaks any half-received PING, so CRLF pairing starts over.
                isPrevCRLF = false;
                
                // Locks the message before dispatch; for requests, checkViaReceived() then alters
                // the Via using this connection's transport info.
                message.lock();
                if (message.isRequest()) {
                    // add received to via. Changes message here
                    TransportManager.checkViaReceived((SipRequest)message, transportInfo);
                }

            } catch (SipException e) {
                // A parse error ends the read loop, and the connection is then closed and removed
                // below.
                Log.e(TAG_RECEIVE, getName() + " parsing error: ", e);
                break;
            } catch(IOException e) {
                // A closed state, or end of stream between messages, is a normal shutdown and is
                // logged only at debug level; any other I/O error is logged as an error. Both end
                // the loop.
                if (state == CLOSED || "EOF (before new message)".equals(e.getMessage())) {
                    // InputStream was closed by closeSocketAndStreams() or by the remote side. Ignore exception.
                    if (Log.isLoggable(TAG_RECEIVE, Log.DEBUG)) {
                        Log.d(TAG_RECEIVE, getName() + " input stream is closed", e);
                    }
                } else {
                    // The InputStream will never return to nominal state so thread has to exit.
                    Log.e(TAG_RECEIVE, getName() + " receiver I/O exception", e);
                }
                break;
            } catch (Throwable th) {
                Log.e(TAG_RECEIVE, getName() + " receiver exception", th);
                break;
            }
            
            TransportHostPort remoteAddress = transportInfo.getCurrentRemoteAddress();
            ListenPoint lp = transportInfo.getListenPoint(Transport.TCP);
            
            // Dump message
            if (Log.isLoggable(TAG_RECEIVE, Log.DEBUG)) {
                StringBuffer sb = new StringBuffer();
                sb.append("\r\n========== Received =========\r\n");
                sb.append("= transport TCP\r\n");
                sb.append("= remote ").append(remoteAddress.getAddress().getHostAddress())
                        .append(':').append(remoteAddress.getPort()).append("\r\n");
                sb.append("= local  ").append(localSocketAddress.getHostAddress())
                        .append(':').append(localSocketPort).append("\r\n");
                sb.append("= listen ").append(lp.getAddress().getHostAddress())
                        .append(':').append(lp.getPort()).append("\r\n");
                if (isEncrypted) {
                    sb.append("========= encrypted =========\r\n");
                } else {
                    sb.append("=============================\r\n");
                }
                sb.append(message.toString());
                sb.append("===============================================================\r\n");
                Log.d(TAG_RECEIVE, sb.toString());
            } else if (Log.isLoggable(TAG_RECEIVE, Log.INFO)) {
                Log.i(TAG_RECEIVE, "Received " + transportInfo + " message:" + message.toShortString(true));
            }

            // Counted only for real messages, since CRLF units continue before this point.
            TcpTransport.receiveMessagesNumber.incrementAndGet();

            IncomingMessageProcessing imp = new IncomingMessageProcessing(message, transportInfo);
            // Processing runs on the transport's thread pool so this thread can go straight back
            // to reading the next message.
            TcpTransport.getThreadPool().execute(imp);
            
        } // while

        // Cleanup runs on every exit from the loop; if closeConnection() already ran, both calls
        // here do nothing, because of the CLOSED check and the in-table flag.
        closeSocketAndStreams();
        TcpTransport.getConnectionTable().remove(this);
    }

    private void startCRLFKeepAlive() {
        // A send interval of zero turns PING sending off. Any pending job is removed before a new
        // one is inserted, so at most one job per connection stays scheduled.
        long sendPingMs = TcpTransport.getCRLFKeepAliveSendPingMs(); 
        if (sendPingMs != 0) {
            if (Log.isLoggable(TAG_CRLF_KEEP_ALIVE, Log.DEBUG)) {
                Log.d(TAG_CRLF_KEEP_ALIVE, "start timer" + toString());
            }
            
            if (keepAliveCRLFJob != null) {
                SipTimer.remove(keepAliveCRLFJob);
            }
            keepAliveCRLFJob = new TcpKeepAliveCRLFJob(this);

            SipTimer.insert(keepAliveCRLFJob, sendPingMs);
        }
    }

    private void stopCRLFKeepAlive() {
        if (keepAliveCRLFJob != null) {
            if (Log.isLoggable(TAG_CRLF_KEEP_ALIVE, Log.DEBUG)) {
                Log.d(TAG_CRLF_KEEP_ALIVE, "stop timer" + toString());
            }
            
            SipTimer.remove(keepAliveCRLFJob);
            keepAliveCRLFJob = null;
        }
    }


    /**
     * Called from the keep-alive job; a failed write closes the connection and takes it out of the
     * table.
     */
    public void sendPing() {
        if (Log.isLoggable(TAG_CRLF_KEEP_ALIVE, Log.DEBUG)) {
            Log.d(TAG_CRLF_KEEP_ALIVE, "send PING " + toString());
        }
        
        try {
            write(PING);
        } catch (Throwable t) {
            Log.e(TAG_CRLF_KEEP_ALIVE, "Cannot send PING " + toString(), t);
            closeConnection();
        }
    }

    public void pongTimeout() {
        if (Log.isLoggable(TAG_CRLF_KEEP_ALIVE, Log.DEBUG)) {
            Log.d(TAG_CRLF_KEEP_ALIVE, "Pong timeout, close connection " + toString());
        }
        
        // The job field is cleared first, so the stopCRLFKeepAlive() call inside closeConnection()
        // does not try to remove the timed-out job again.
        keepAliveCRLFJob = null;
        closeConnection();
    }

    /**
     * Closes the socket, and through the CLOSED state ends the run() loop, then takes the
     * connection out of the table.
     */
    private void closeConnection() {
        closeSocketAndStreams();
        TcpTransport.getConnectionTable().remove(this);
    }

    /**
     * Carries one parsed message and its transport info to the core on a pool thread.
     */
    private static class IncomingMessageProcessing implements Runnable {
        SipMessage message;
        TransportInfo transportInfo;

        public IncomingMessageProcessing(SipMessage message, TransportInfo transportInfo) {
            this.message = message;
            this.transportInfo = transportInfo;
        }
        
        public void run() {
            TransportManager.core.incomingMessage(message, transportInfo);
        }
    }

}
