/*
 * Keeps a TCP connection alive with a two-step timer job. The first run sends a ping on the
 * connection and returns the configured pong wait as its next delay. A later run means that wait
 * elapsed, so it reports a pong timeout to the connection.
 */
package com.oblezo.sip.stack.transport;

import com.oblezo.sip.stack.util.MVTimerJob;

/**
 * Send PING to othen side. If don't get PONG close the connection
 *
 */
public class TcpKeepAliveCRLFJob extends MVTimerJob {

    private TcpConnection tcpConnection;

    /**
     * Set once the ping is sent and never cleared here, so each run after the first takes the
     * timeout branch.
     */
    private boolean pingWasSend;

    public TcpKeepAliveCRLFJob(TcpConnection tcpConnection) {
        super(false, true);
        this.tcpConnection = tcpConnection;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("TcpKeepAliveCRLFJob ");
        if (pingWasSend) {
            sb.append(" wait pong ");
        } else {
            sb.append(" before send ping ");
        }
        if (this.isCancelled()) {
            sb.append(" canceled");
        } else {
            sb.append(" time: " + leftoverTime());
        }
        return sb.toString();
    }

    public long process() {
        // Returned unchanged after a pong timeout; after a ping it holds the pong wait from
        // TcpTransport.
        long nextTime = 0;

        if (!pingWasSend) {
            tcpConnection.sendPing();
            pingWasSend = true;
            nextTime = TcpTransport.getCRLFKeepAliveWaitPongMs();
        } else {
            // timeout of receiving PONG
            tcpConnection.pongTimeout();
        }

        return nextTime;
    }
}
