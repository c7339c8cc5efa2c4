/*
 * UDP listen point that owns one datagram socket for both directions and a receiver thread started
 * by its constructor.
 */
package com.oblezo.sip.stack.transport;

import java.net.DatagramSocket;
import java.net.InetAddress;

public class UdpListenPoint extends ListenPoint
{
    private static final long serialVersionUID = 5229018270888550791L;
    
    // Inbound / Outbound UDP socket
    transient DatagramSocket inOutSocket;
    
    // this thread is started when the listen point is created.
    transient UdpReceiverThread receiverThread;

    public Transport getTransport() {
    	return Transport.UDP;
    }
    
    /**
     * Fields are assigned before the thread starts, so the thread sees them; the thread is handed
     * this object before the constructor returns.
     */
    UdpListenPoint( InetAddress localHost, int localPort, DatagramSocket outSocket) {
    	this.localHost = localHost;
    	this.localPort = localPort;
        this.inOutSocket = outSocket;
        this.receiverThread = new UdpReceiverThread( this);
        this.receiverThread.start();
    }
  
    public boolean hasLinkedSocket() {
        return inOutSocket != null;
    }
}
