/*
 * Accepts incoming TCP connections on one listen point's server socket in a loop, wraps each
 * accepted socket in a TcpConnection, registers it in the shared connection table under its
 * transport info and starts it. The loop runs until pleaseStop sets the flag and closes the server
 * socket.
 */
package com.oblezo.sip.stack.transport;

import com.oblezo.mvutil.Log;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;

/**
 * This class implements a thread that wait incoming tcp connections
 * on the listen point.
 */
public class TcpWaitConnectionThread extends Thread {
    private static final String TAG_CONNECTION = TcpTransport.TAG_CONNECTION;
    private static final String TAG_WAIT_CONNECTION = TcpTransport.TAG_WAIT_CONNECTION;
    private boolean pleaseStop;
    private TcpListenPoint tcpListenPoint;

    TcpWaitConnectionThread(TcpListenPoint tcpListenPoint) {
        super("TcpWaitConnectionThread, listen point=" +
                tcpListenPoint.localHost.getHostAddress() + ":" + tcpListenPoint.localPort);
        this.tcpListenPoint = tcpListenPoint;
    }
    @Override
    public void run() {
        if (Log.isLoggable(TAG_WAIT_CONNECTION, Log.DEBUG))
            Log.d(TAG_WAIT_CONNECTION, getName() + " started");
        while (!pleaseStop) {
            try {
                // accept blocks at most the server socket's SO_TIMEOUT; a timeout throws
                // SocketTimeoutException, an InterruptedIOException that is ignored so the loop
                // rechecks the stop flag.
                Socket socket = tcpListenPoint.serverSocket.accept();
                TcpConnection conn = new TcpConnection(socket, tcpListenPoint);
                // register the accepted connection and start its thread
                TcpTransport.getConnectionTable().put(conn.getTransportInfo(), conn);
                conn.start();
                if (Log.isLoggable(TAG_CONNECTION, Log.DEBUG))
                    Log.d(TAG_CONNECTION, "Incoming tcp connection: " + conn);
            } catch (InterruptedIOException ie) {
            } catch (IOException ioe) {
                // Once pleaseStop has closed the socket, accept fails with an IOException; this
                // check keeps that expected failure out of the error log.
                if (!pleaseStop)
                    Log.e(TAG_WAIT_CONNECTION, getName(), ioe);
            }
        }
        if (Log.isLoggable(TAG_WAIT_CONNECTION, Log.DEBUG))
            Log.d(TAG_WAIT_CONNECTION, getName() + " stopped");
    }
    void pleaseStop() {
        pleaseStop = true;
        // Closing the socket wakes a blocked accept at once rather than after the timeout, so
        // removeListenPoint's join returns promptly.
        try {tcpListenPoint.serverSocket.close();} catch (Throwable e) {}
    }
}
