/*
 * Keeps one TLS socket per remote peer and runs as its own thread that reads SIP messages from it.
 * An outbound instance starts CREATED and opens only when openSocketAndStreams connects, while an
 * inbound instance wraps an accepted socket and opens at once. run() parses messages in a loop,
 * extends the expiry deadline on each one and passes each to the transport thread pool. When
 * parsing or reading fails, it closes the socket and removes itself from the connection table.
 * Writers send on the same output stream, synchronised on that stream.
 */
package com.oblezo.sip.stack.transport;

import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocket;

/**
 * TLS connection kept in the connection table.
 * Remote host:port are stored in the TransportInfo.
 */
public class TlsConnection extends Thread {
	
	/**
	 * Lifecycle values: openStreams sets OPEN and closeSocketAndStreams sets CLOSED; run() only
	 * loops while the state is not CLOSED.
	 */
	static final int CREATED = 0;
	static final int OPEN = 1;
	static final int CLOSED = 2;
	
	private static final String TAG_CONNECTION = "TlsConnection";
	private static final String TAG_RECEIVE = "TlsReceive";
	
	/**
	 * Sometime SSLSocket already in open state (server socket)
	 */
	private int state;
	
	/**
	 * Absolute deadline in wall-clock milliseconds, pushed forward by resetExpiredTime at
	 * construction and on every parsed message.
	 */
	private long expiredTime;
	
	/**
	 * Socket connection to a host, created by client, or has been accepted by server listening on TlsListenPoint
	 */
	private SSLSocket socket;
	
	/**
	 * Filled in by openStreams; stays null before that, which is why toString checks it.
	 */
	private InetAddress localSocketAddress;
	private int localSocketPort;
	
	private OutputStream outStream;
	private InputStream inStream;
	private boolean openAsServer;
	
	private TransportInfo transportInfo;
	
	/**
	 * Connection instance is stored in the connection table
	 */
	private boolean inTable;
	
	int getConnectionState() { return state; }
	
	String getConnectionStateName() {
		String s;
		switch (state) {
			case CREATED: s = "created"; break;
			case OPEN: s = "open"; break;
			case CLOSED: s = "closed"; break;
			default:
				s = "illegal state:" + state;
		}
		return s;
	}
	
	/**
	 * Truncates to whole seconds and clamps at 0, e.g. a deadline 2500 ms ahead gives 2, and one
	 * already passed gives 0.
	 */
	private long getTimeBeforeRemove() {
		long seconds = (expiredTime - System.currentTimeMillis()) / 1000;
		if (seconds < 0) seconds = 0;
		return seconds;
	}
	
	boolean isInTable() {
		return inTable;
	}
	
	void setInTable(boolean inTable) {
		this.inTable = inTable;
	}
	
	TransportInfo getTransportInfo() {
		return transportInfo;
	}

	long getExpiredTime() {
		return expiredTime;
	}

	SSLSocket getSocket() {
		return socket;
	}
	
	final void resetExpiredTime() {
		// Adds the keep-alive to currentTimeMillis, so it is treated as milliseconds.
		expiredTime = System.currentTimeMillis() + TlsTransport.getKeepAlive();
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("TlsConnection");
		sb.append(openAsServer ? "(s) " : "(c) ");
		sb.append("remote: ");
		// Relies on transportInfo being set; toString runs from openStreams via setName, after
		// both constructors have assigned it.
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
		sb.append(" listen point:");
		sb.append(transportInfo.getListenPoint(Transport.TLS));
		sb.append(' ');
		sb.append(getConnectionStateName());
		sb.append(' ');
		sb.append(getTimeBeforeRemove());
		sb.append("s");
		return sb.toString();
	}
	
	/**
	 * Outbound connection
	 */
	TlsConnection(TransportInfo transportInfo) {
		openAsServer = false;
		resetExpiredTime();
		this.transportInfo = transportInfo;
		// Stays CREATED until openSocketAndStreams succeeds; run() logs an error and exits if
		// started in this state.
		state = CREATED;
	}
	
	/**
	 * Inbound connection.
	 * @param socket accepted socket
	 * @param tlp the listenPoint that passed accepted socket
	 * @throws IOException
	 */
	TlsConnection(SSLSocket socket, TlsListenPoint tlp) throws IOException {
		resetExpiredTime();
		openAsServer = true;
		this.socket = socket;
		transportInfo = new TransportInfo(socket.getInetAddress(), socket.getPort(), tlp);
		// An accepted socket is already connected, so the streams open immediately and the state
		// becomes OPEN.
		openStreams();
	}
	
	/**
	 * @throws IOException if socket's creating was failed.
	 */
	void openSocketAndStreams() throws IOException {
		TransportHostPort remoteAddress = transportInfo.getCurrentRemoteAddress();
		ListenPoint listenPoint = transportInfo.getListenPoint(Transport.TLS);
		SocketFactory socketFactory = TlsTransport.getSSLSocketFactory();
		// Local port 0 lets the system pick a free port, while binding to the listen point address
		// fixes the outgoing interface.
		socket = (SSLSocket)socketFactory.createSocket(remoteAddress.getAddress(), remoteAddress.getPort(),
										listenPoint.getAddress(), 0);
		if (Log.isLoggable(TAG_CONNECTION, Log.DEBUG)) {
			Log.d(TAG_CONNECTION, "open tls client socket: remoteHost=" + remoteAddress.getAddress().getHostAddress() +
					" remotePort=" + remoteAddress.getPort() +
					" localHost=" + socket.getLocalAddress() + " localPort=" + socket.getLocalPort());
		}
		openStreams();
	}
	
	/**
	 * Local address and port could be picked up after socket already connected.
	 */
	private void openStreams() throws IOException {
		// Local address and port are read here because they are known only once the socket is
		// connected.
		localSocketAddress = socket.getLocalAddress();
		localSocketPort = socket.getLocalPort();
		socket.setSoTimeout(TlsTransport.getSoTimeout());
		outStream = socket.getOutputStream();
		
		inStream = new BufferedInputStream(new InputStreamWrapper(socket.getInputStream()));
		
		state = OPEN;
		// Runs after state becomes OPEN, so the thread name shows "open" together with both
		// endpoints.
		setName(toString());
	}
	
	void closeSocketAndStreams() {
		// The guard makes closing happen once; setting CLOSED first lets run() treat the resulting
		// read failure as a normal close and log it at debug level.
		if (state != CLOSED) {
			state = CLOSED;
			try {
				// Each close has its own catch, so a failure or a never-opened stream does not
				// stop the remaining resources from closing.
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
			// Clears the reference even when socket.close() threw.
			socket = null;
		}
	}
	
	void write(byte[] rawMessage) throws SipException, IOException {
		// Locking on the stream keeps concurrent senders from interleaving bytes; callers must
		// write only while the streams are open.
		synchronized (outStream) {
			outStream.write(rawMessage, 0, rawMessage.length);
			outStream.flush();
		}
	}

	void write(SipMessage message) throws SipException, IOException {
		synchronized (outStream) {
			message.writeTo(outStream);
			outStream.flush();
		}
	}

	@Override
	public void run() {
		if (Log.isLoggable(TAG_CONNECTION, Log.DEBUG)) {
			Log.d(TAG_CONNECTION, getName() + " started connection thread...");
		}
		if (state != OPEN) {
			Log.e(TAG_CONNECTION, "Wrong state to run connection thread: "
					+ getConnectionStateName() + ". Expected OPEN.");
		} else {
			SipMessage message;
			
			while (state != CLOSED) {
				// parse and process received messages until the connection is closed
				try {
					message = SipMessage.parse(inStream, false);
					message.lock();
					// Every received message keeps the connection alive for another keep-alive
					// period.
					resetExpiredTime();
					if (message.isRequest()) {
						TransportManager.checkViaReceived((SipRequest)message, transportInfo);
					}
				} catch (SipException e) {
					Log.e(TAG_RECEIVE, getName() + " parsing error: ", e);
					break;
				} catch (IOException e) {
					// The parser's end-of-stream-between-messages text marks a peer closing
					// cleanly, so it is logged at debug rather than as an error.
					if (state != CLOSED && !e.getMessage().equals("EOF (before new message)")) {
						Log.e(TAG_RECEIVE, getName() + " receiver I/O exception", e);
					} else if (Log.isLoggable(TAG_RECEIVE, Log.DEBUG)) {
						Log.d(TAG_RECEIVE, getName() + " input stream is closed", e);
					}
					break;
				}
				
				// message parsed successfully:
				
				TransportHostPort remoteAddress = transportInfo.getCurrentRemoteAddress();
				ListenPoint listenPoint = transportInfo.getListenPoint(Transport.TLS);
				if (Log.isLoggable(TAG_RECEIVE, Log.DEBUG)) {
					StringBuffer sb = new StringBuffer();
					sb.append("\r\n========== Received =========\r\n");
					sb.append("= transport TLS\r\n");
					sb.append("= remote ").append(remoteAddress.getAddress().getHostAddress())
						.append(':').append(remoteAddress.getPort()).append("\r\n");
					sb.append("= local  ").append(localSocketAddress.getHostAddress())
						.append(':').append(localSocketPort).append("\r\n");
					sb.append("= listen ").append(listenPoint.getAddress().getHostAddress())
						.append(':').append(listenPoint.getPort()).append("\r\n");
					sb.append("=============================\r\n");
					sb.append(message.toString());
					sb.append("===============================================================\r\n");
					Log.d(TAG_RECEIVE, sb.toString());
				} else if (Log.isLoggable(TAG_RECEIVE, Log.INFO)) {
					Log.i(TAG_RECEIVE, "Received " + transportInfo + " message:"
						+ message.toShortString(true));
				}
				TlsTransport.receiveMessagesNumber.incrementAndGet();
				
				// Processing is handed to the pool so this thread goes straight back to reading
				// the next message.
				IncomingMessageProcessing imp = new IncomingMessageProcessing(message, transportInfo);
				TlsTransport.getThreadPool().execute(imp);
			}

			// Runs on every loop exit; remove() does nothing unless the connection is still marked
			// as in the table.
			closeSocketAndStreams();
			TlsTransport.getConnectionTable().remove(this);
		}
	}
	
	/**
	 * Carries one parsed message and the connection's transport info to the core on a pool thread.
	 */
	private static class IncomingMessageProcessing implements Runnable {
		SipMessage message;
		TransportInfo transportInfo;
		
		public IncomingMessageProcessing(SipMessage message, TransportInfo transportInfo) {
			this.message = message;
			this.transportInfo = transportInfo;
		}

		@Override
		public void run() {
			TransportManager.core.incomingMessage(message, transportInfo);
		}
	}
}
