/*
 * Represents a TLS listening host and port backed by an SSL server socket; construction starts a
 * thread, given this point, that waits for incoming connections.
 */
package com.oblezo.sip.stack.transport;

import java.net.InetAddress;

import javax.net.ssl.SSLServerSocket;

public class TlsListenPoint extends ListenPoint {
	private static final long serialVersionUID = -3103401738418573079L;
	
	/**
	 * Transient, so it is null after deserialization and hasLinkedSocket then returns false.
	 */
	transient SSLServerSocket serverSocket;
	
	transient TlsWaitConnectionThread tlsWaitConnectionThread;
	
	@Override
	public Transport getTransport() {
		return Transport.TLS;
	}
	
	TlsListenPoint(InetAddress localHost, int localPort, SSLServerSocket serverSocket) {
		this.localHost = localHost;
		this.localPort = localPort;
		this.serverSocket = serverSocket;
		// Fields are assigned first because the thread gets this point before the constructor
		// returns.
		tlsWaitConnectionThread = new TlsWaitConnectionThread(this);
		tlsWaitConnectionThread.start();
	}
	
	/**
	 * @return ssl server socket listened by this point,
	 * or <code>NULL</code> if none is linked.
	 */
	SSLServerSocket getSocket() {
		return serverSocket; 
	}

	@Override
	public boolean hasLinkedSocket() {
		return serverSocket != null;
	}
}
