/*
 * Runs an in-process loop transport: a static registry of loop listen points, plus a cached thread
 * pool on which each outgoing message is handed to a LoopMessageProcessing task instead of a
 * socket. Listen points must be added before sending, since isOn requires at least one and the
 * pool is created on the first successful add. sendMessage checks the transport, reports failures
 * through TransportManager.transportError instead of throwing, logs, counts the message and queues
 * it. Send and receive counters are shared atomics that callers can read or reset.
 */
package com.oblezo.sip.stack.transport;

import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipMessage;

import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class LoopTransport {

	protected static final String TAG = "LoopTransport";
	
	/**
	 * Created lazily in addListenPoint, so it stays null until the first listen point is added.
	 */
	private static ExecutorService pool;
	private static final ListenPointList listenPoints;
	
	static final AtomicLong sendMessagesNumber;
	static final AtomicLong receiveMessagesNumber;
	
	static {
		listenPoints = new ListenPointList();
		
		sendMessagesNumber = new AtomicLong();
		receiveMessagesNumber = new AtomicLong();
	}
	
	public static boolean isOn() {
		return listenPoints.size() > 0;
	}
			
	/**
	 * Synchronized on the class so the check and the add happen as one step; a false from the list
	 * after the check passed means the registry is inconsistent, hence the exception.
	 */
	public static synchronized boolean addListenPoint(InetAddress host, int port, int subnetBitsNumber) throws SipException {
		if (listenPoints.getListenPoint(host, port) != null) {
			// already has
			return false;
		}
		LoopListenPoint llp = new LoopListenPoint(host, port);
		llp.setSubnetBitsNumber(subnetBitsNumber);
		if (!listenPoints.addListenPoint(llp)) {
			throw new SipException("developing error: can't add listen point");
		}
		if (pool == null) {
			pool = Executors.newCachedThreadPool();
		}
		return true;
	}

	public static synchronized boolean removeListenPoint(InetAddress host, int port) 
			throws SipException {
		ListenPoint lp = listenPoints.removeListenPoint(host, port);
		// close is called only when a matching point was actually removed; if no point matches,
		// the method returns false.
		if (lp != null) {
			lp.close();
		}
		return lp != null;
	}
	
	public static void removeAllListenPoints() {
		// Iterates a snapshot, so removals inside the loop do not disturb the iteration; each
		// failure is swallowed so the remaining points are still removed.
		ListenPoint[] lps = listenPoints.getAllListenPoints();
		for (ListenPoint lp : lps) {
			try {
				removeListenPoint(lp.getAddress(), lp.getPort());
			} 
			catch(Throwable e) { }
		}
	}
	
	public static ListenPoint[] getListenPoints() {
		return listenPoints.getAllListenPoints();
	}
	
	public static ListenPoint[] getListenPoints(InetAddress host) {
		return listenPoints.getListenPoint(host);
	}

	public static ListenPoint getListenPoint(InetAddress host, int port) {
		return listenPoints.getListenPoint(host, port);
	}
			
	public static void sendMessage(SipMessage message, TransportInfo ti, int flags) throws SipException {
		ti.checkCurrentRemoteAddress();
		
		TransportHostPort remoteAddress = ti.getCurrentRemoteAddress();
		// Only LOOP addresses are accepted here; any other transport is treated as a caller error.
		if (remoteAddress.getTransport() != Transport.LOOP) {
			throw new IllegalArgumentException("No LOOP transport=" + remoteAddress.getTransport());
		}
		
		// With no listen points registered, the error goes to TransportManager.transportError with
		// the given flags instead of being thrown to the caller.
		if (!isOn()) {
			Log.e(TAG, "Loop transport is off line, try to send: " + ti + " message:" + message.toShortString(true));
			TransportManager.transportError(flags, ti, new RuntimeException("Loop transport is off line"));			
		}
		else {
			ListenPoint lp = ti.getCurrentListenPoint();
			if (lp.isClosed()) {
				Log.e(TAG, "Loop transport - listen point closed, try to send: " + ti + " message:" + message.toShortString(true));
				TransportManager.transportError(flags, ti, new RuntimeException("Loop transport - listen point closed"));			
			}
			else {
				// 3 - debug level
				if (Log.isLoggable(TAG, Log.DEBUG)) {
					StringBuffer sb = new StringBuffer();
					sb.append("\r\n========== Send =============\r\n");
					sb.append("= transport LOOP\r\n");
					sb.append("= remote ").append(remoteAddress.getAddress().getHostAddress());
					sb.append(':').append(remoteAddress.getPort()).append("\r\n");
					sb.append("= local ").append(lp.getAddress().getHostAddress());
					sb.append(':').append(lp.getPort()).append("\r\n");
					sb.append("=============================\r\n");
					sb.append(message.toString());
					sb.append("===============================================================\r\n");
					
					Log.d(TAG, sb.toString());
				}
				// 4 - info level
				else if (Log.isLoggable(TAG, Log.INFO)) {
					Log.i(TAG, "Send: " + ti + message.toShortString(true));
				}			
				// Counted before queueing, so the number includes messages whose processing task
				// has not run yet.
				sendMessagesNumber.incrementAndGet();
				
				LoopMessageProcessing messageProcessing = new LoopMessageProcessing(message, ti);
				// Processing runs asynchronously on the pool, so sendMessage returns before the
				// message is handled.
				pool.execute(messageProcessing);
			}
		}
	}
	
	/**
	 * true selects the send counter and false the receive counter; clearMessagesNumber uses the
	 * same flag to reset one of them to zero.
	 */
	public static long getMessagesNumber(boolean send) {
		return send ? sendMessagesNumber.get() : receiveMessagesNumber.get();
	}
	
	public static void clearMessagesNumber(boolean send) {
		if (send) {
			sendMessagesNumber.set(0);
		}
		else {
			receiveMessagesNumber.set(0);
		}
	}
}
