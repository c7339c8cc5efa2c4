/*
 * Holds a TCP listen point bound to a local address and port, together with its server socket, and
 * starts a thread that waits for incoming connections as soon as it is constructed.
 */
package com.oblezo.sip.stack.transport;

import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * TCP-version of {@link ListenPoint}.
 * 
 */
public class TcpListenPoint extends ListenPoint {
    private static final long serialVersionUID = -8979438209363554916L;

    /**
     * API method
     * 
     * @return Transport.TCP
     */
    public Transport getTransport() {
        return Transport.TCP;
    }
    
    /**
     * Transient, so a deserialized instance has neither the thread nor the socket, and
     * hasLinkedSocket then returns false.
     */
    transient TcpWaitConnectionThread tcpWaitConnectionThread;

    transient ServerSocket serverSocket;
    
    TcpListenPoint(InetAddress localHost, int localPort, ServerSocket serverSocket) {
        this.localHost = localHost;
        this.localPort = localPort;
        this.serverSocket = serverSocket;
       
        tcpWaitConnectionThread = new TcpWaitConnectionThread(this);
        tcpWaitConnectionThread.start();
    }
    
    /**
     * @return true if this ListenPoint has a server socket
     */
    public boolean hasLinkedSocket() {
        return serverSocket != null;
    }
}
