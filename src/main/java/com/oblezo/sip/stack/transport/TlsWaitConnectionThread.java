/*
 * Accepts incoming TLS connections on one listen point in a loop and wraps each accepted socket in
 * a TlsConnection. Each connection is registered in the shared connection table under its
 * transport info, then started. pleaseStop() sets a flag and closes the server socket, which wakes
 * a blocked accept so the loop can end.
 */
package com.oblezo.sip.stack.transport;

import com.oblezo.mvutil.Log;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.net.ssl.SSLSocket;

public class TlsWaitConnectionThread extends Thread {
	private final static String TAG_CONNECTION = TlsTransport.TAG_CONNECTION;
	private final static String TAG_WAIT_CONNECTION = TlsTransport.TAG_WAIT_CONNECTION;
	
	TlsListenPoint tlsListenPoint;
	/**
	 * Set by pleaseStop() and checked before each accept and before logging an accept failure.
	 */
	boolean pleaseStop;
	
	public TlsWaitConnectionThread(TlsListenPoint tlsListenPoint) {
		super("TlsWaitConnectionThread, listen point="+tlsListenPoint.localHost.getHostAddress()+":"+tlsListenPoint.localPort);
		this.tlsListenPoint = tlsListenPoint;
	}
	
	@Override
	public void run() {
		if (Log.isLoggable(TAG_WAIT_CONNECTION, Log.DEBUG))
			Log.d(TAG_WAIT_CONNECTION, getName()+" started");
		while (!pleaseStop) {
			try {
				// Blocks until a client connects, and the cast expects the listen point's server
				// socket to yield SSL sockets.
				SSLSocket socket = (SSLSocket)tlsListenPoint.serverSocket.accept();
				TlsConnection tlsConnection = new TlsConnection(socket, tlsListenPoint);
				// already have open socket and streams, just start it
				TlsTransport.getConnectionTable().put(tlsConnection.getTransportInfo(), tlsConnection);
				tlsConnection.start();
				if (Log.isLoggable(TAG_CONNECTION, Log.DEBUG))
				Log.d(TAG_CONNECTION, "Incoming tls connection: "+tlsConnection);
			} catch (InterruptedIOException e) {
			} catch (IOException e) {
				// After pleaseStop() closes the socket, the resulting accept failure is expected,
				// so it is not logged as an error.
				if (!pleaseStop) {
					Log.e(TAG_WAIT_CONNECTION, this.getName(), e);
				}
			}
		}
		if (Log.isLoggable(TAG_WAIT_CONNECTION, Log.DEBUG))
			Log.d(TAG_WAIT_CONNECTION, getName()+" stopped");
	}
	
	void pleaseStop() {
		pleaseStop = true;
		// close and interrupt thread, because while execute method accept it could forever block
		try {
			// A blocked accept throws once the socket is closed, so run() reaches the flag check
			// and exits.
			tlsListenPoint.serverSocket.close();
		} catch (Throwable e) {}
		
	}

}
