package com.oblezo.sip.stack.transport;

import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.util.SipCryptography;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * UDP implementation. A single transport on each local address.
 */
public class UdpTransport {

	public static UdpQueue queue;

    protected static final String TAG_RECEIVE = "UdpReceive";

    protected static final String TAG_PARSER = "UdpParser";

    protected static final String TAG_RECEIVER_ADD = "UdpReceiverAdd";

    protected static final String TAG_PARSER_ADD = "UdpParserAdd";

    protected static final String TAG_SEND = "UdpSend";


    private static int              udpReceiveBufferSize = 256 * 1024;
    private static int              udpSendBufferSize    = 256 * 1024;
    private static int              soTimeout            = 1000;
    private static int              trafficClass         = 1;

	public static void createUdpQueue(int maxQueueSize) {
		queue = new UdpQueue(maxQueueSize);

	}

    
	private static final ListenPointList listenPoints = new ListenPointList();
	static final AtomicLong sendMessagesNumber = new AtomicLong();
	static final AtomicLong receiveMessagesNumber = new AtomicLong();

	/**
	 * @return true if UDP transport is ON
	 */

	public static boolean isOn() {
		return listenPoints.size() > 0;
	}

	public static int getTrafficClass() throws SipException {
		return trafficClass;
	}

	/**
	 * For every listen point (host & port) in the system does:<br>
	 * {@code  DatagramSocket.setTrafficClass(trafficClass);} <BR>
	 * Saves traffic class in the static variable, to apply it to all new
	 * listen points. Default value is 1.
	 */

	public static void setTrafficClass(int trafficClass) throws SipException {

		ListenPoint[] listenPointArr = listenPoints.getAllListenPoints();

		for (ListenPoint listenPoint : listenPointArr) {

			try {

				((UdpListenPoint) listenPoint).inOutSocket.setTrafficClass(trafficClass);

			} catch (Throwable t) {
				throw new SipException("TRAFFIC_CLASS", t);
			}
		}

		UdpTransport.trafficClass = trafficClass;
	}


	/**
	 * Returns the saved 'soTimeout' applied to new listen points.
	 */
	public static int getSoTimeout() throws SipException {
		return soTimeout;
	}

	/**
	 * For every listen point (host & port) in the system does:<br>
	 * {@code  DatagramSocket.setSoTimeout(soTimeout);} <BR>
	 * Saves soTimeout in the static variable, to apply it to all new listen
	 * points.
	 */
	public static void setSoTimeout(int soTimeout) throws SipException {

		ListenPoint[] listenPointArr = listenPoints.getAllListenPoints();

		for (ListenPoint listenPoint : listenPointArr) {

			try {

				((UdpListenPoint) listenPoint).inOutSocket.setSoTimeout(soTimeout);

			} catch (Throwable t) {
				throw new SipException("SO_TIMEOUT", t);
			}
		}

		UdpTransport.soTimeout = soTimeout;
	}

	/**
	 * Returns the saved 'receiveBufferSize' applied to new listen points.
	 */
	public static int getReceiveBufferSize() throws SipException {
		return udpReceiveBufferSize;
	}

	/**
	 * For every listen point (host & port) in the system does:<br>
	 * {@code  DatagramSocket.setReceiveBufferSize(nBytes);} <BR>
	 * Saves receive buffer size in the static variable, to apply it to all new
	 * listen points.
	 */
	public static void setReceiveBufferSize(int nBytes) throws SipException {

		ListenPoint[] listenPointArr = listenPoints.getAllListenPoints();

		for (ListenPoint listenPoint : listenPointArr) {

			try {

				((UdpListenPoint) listenPoint).inOutSocket.setReceiveBufferSize(nBytes);

			} catch (Throwable t) {
				throw new SipException("RECEIVE_BUFFER_SIZE", t);
			}
		}

		UdpTransport.udpReceiveBufferSize = nBytes;
	}

	/**
	 * Returns the saved 'sendBufferSize' applied to new listen points.
	 */
	public static int getSendBufferSize() throws SipException {
		return udpSendBufferSize;
	}

	/**
	 * For every listen point (host & port) in the system does:<br>
	 * {@code  DatagramSocket.setSendBufferSize(nBytes);} <BR>
	 * Saves send buffer size in the static variable, to apply it to all new
	 * listen points.
	 */
	public static void setSendBufferSize(int nBytes) throws SipException {

		ListenPoint[] listenPointArr = listenPoints.getAllListenPoints();

		for (ListenPoint listenPoint : listenPointArr) {

			try {

				((UdpListenPoint) listenPoint).inOutSocket.setSendBufferSize(nBytes);

			} catch (Throwable t) {
				throw new SipException("SEND_BUFFER_SIZE", t);
			}
		}

		UdpTransport.udpSendBufferSize = nBytes;
	}

	/**
	 * Adds new UDP listen point in the system.
	 *
	 * @param localHost
	 *            local host
	 * @param localPort
	 *            local port
	 * @param subnetBitsNumber
	 *            subnet bits number
	 * @return true on success | false if such listen point already present
	 * @throws SipException
	 *             if local port can't be opened or the listen point can't be added
	 */

	public synchronized static boolean addListenPoint(InetAddress localHost,
			int localPort, int subnetBitsNumber) throws SipException {

		if (listenPoints.getListenPoint(localHost, localPort) != null)
			return false;

		DatagramSocket inOutSocket;
		try {

			inOutSocket = new DatagramSocket(localPort, localHost);
			inOutSocket.setReceiveBufferSize(udpReceiveBufferSize);
			inOutSocket.setSendBufferSize(udpSendBufferSize);
			inOutSocket.setSoTimeout(soTimeout);
			inOutSocket.setTrafficClass(trafficClass);

		} catch (SocketException e) {

			throw new SipException("Can't open udp socket: host=" + localHost + " port=" + localPort, e);
		}

		UdpListenPoint ulp = new UdpListenPoint(localHost, localPort,
				inOutSocket);
		ulp.setSubnetBitsNumber(subnetBitsNumber);

		if (!listenPoints.addListenPoint(ulp)) {
			throw new SipException("developing error: can't add listen point");
		}

		return true;
	}

	public static int addListenPointSearchFreePort(InetAddress localHost,
			int minLocalPort, int maxLocalPort, int subnetBitsNumber)
			throws SipException {

		int localPort;
		for (localPort = minLocalPort; localPort <= maxLocalPort; localPort++) {

			try {
				if (addListenPoint(localHost, localPort, subnetBitsNumber)) {
					return localPort;
				}
			} catch (SipException e) {
				// port unavailable, try the next one
			}
		}

		throw new SipException("Can't open udp socket in port range: "
				+ minLocalPort + ".." + maxLocalPort + " at host: " + localHost);
	}

	/**
	 * If available - removes UDP listen point from the system. Performs
	 * appropriate finalization:<br>
	 * - closes DatagramSocket<br>
	 * - stops receiver thread
	 *
	 * @param localHost
	 *            local host
	 * @param localPort
	 *            local port
	 */

	public synchronized static boolean removeListenPoint(InetAddress localHost, int localPort) throws SipException {
		UdpListenPoint ulp = (UdpListenPoint) listenPoints.removeListenPoint(localHost, localPort);
		if (ulp == null) {
			return false;
		}

		ulp.close(); // stop socket so that receive() has ended
		ulp.receiverThread.pleaseStop();

		try {
			ulp.receiverThread.join();
		} catch (InterruptedException e) {
		}
		return true;
	}

	/**
	 * For every available UDP listen point, does everything
	 * {@link #removeListenPoint(InetAddress, int)} does.
	 */

	public static void removeAllListenPoints() {
		ListenPoint[] lps = listenPoints.getAllListenPoints();
		for (ListenPoint lp : lps) {
			try {
				removeListenPoint(lp.getAddress(), lp.getPort());
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * Just call {@link ListenPointList#getAllListenPoints()} and return it.
	 */

	public static ListenPoint[] getListenPoints() {
		return listenPoints.getAllListenPoints();
	}

	/**
	 * Just call {@link ListenPointList#getListenPoint(InetAddress)} and return
	 * it.
	 */

	public static ListenPoint[] getListenPoints(InetAddress host) {
		return listenPoints.getListenPoint(host);
	}

	/**
	 * Just call {@link ListenPointList#getListenPoint(InetAddress, int)} and
	 * return it.
	 */

	public static ListenPoint getListenPoint(InetAddress localHost, int localPort) {
		return listenPoints.getListenPoint(localHost, localPort);
	}

	/**
	 * Sends SIP message by UDP.
	 *
	 * @param message object ready to send by UDP
	 * @param ti      receipt for message processing
	 * @param flags   flags passed to TransportManager.transportError
	 * @throws SipException there is no UDP transport in 'ti'
	 */

	public static void sendMessage(SipMessage message, TransportInfo ti,
			int flags) throws SipException {

		ti.checkCurrentRemoteAddress();

		TransportHostPort transportHostPort = ti.getCurrentRemoteAddress();
		if (transportHostPort.getTransport() != Transport.UDP) {
			throw new IllegalArgumentException("No UDP transport="
					+ transportHostPort.getTransport());
		}

		if (!isOn()) {
			Log.e(TAG_SEND, "Udp transport is off line, try to send: "
					+ ti + " message:" + message.toShortString(true));
			TransportManager.transportError(flags, ti, new RuntimeException(
					"UDP transport is off line"));
			return;
		}

		ListenPoint listenPoint = ti.getListenPoint(Transport.UDP);
		if (listenPoint.isClosed()) {
			Log.e(TAG_SEND,
							"Udp transport - listen point closed, try to send: "
									+ ti + " message:"
									+ message.toShortString(true));
			TransportManager
					.transportError(flags, ti, new RuntimeException(
							"UDP transport - listen point closed"));
			return;
		}

		UdpListenPoint udpListenPoint = (UdpListenPoint) listenPoint;
		DatagramSocket inOutSocket = udpListenPoint.inOutSocket;

		try {

			byte[] buffer = message.getMessageAsBytes();
			DatagramPacket dp = new DatagramPacket(buffer,
					message.getMessageLength());
			dp.setAddress(transportHostPort.getAddress());
			dp.setPort(transportHostPort.getPort());
			boolean isEncrypted = SipCryptography.hasEncrypted(message);

			boolean isLog = !message.getCSeq().getMethod().equals("REGISTER");

			if (isLog) {
				StringBuffer sb = new StringBuffer();
				sb.append("\r\n========== Send =============\r\n");
				sb.append("= transport UDP\r\n");
				sb.append("= remote ")
						.append(transportHostPort.getAddress().getHostAddress());
				sb.append(':').append(transportHostPort.getPort()).append("\r\n");
				sb.append("= local ").append(
						inOutSocket.getLocalAddress().getHostAddress());
				sb.append(':').append(inOutSocket.getLocalPort()).append("\r\n");
				if (isEncrypted) {
					sb.append("========= encrypted =========\r\n");
				} else {
					sb.append("=============================\r\n");
				}
				sb.append(new String(dp.getData(), 0, dp.getLength()));
				sb.append("===============================================================\r\n");
				Log.d(TAG_SEND, sb.toString());

			} else {
				Log.d(TAG_SEND, "Send: " + ti + message.toShortString(true));
			}

			if (isEncrypted) {
				SipCryptography sc = SipCryptography.getInstance();
				byte[] buff = dp.getData();
				byte[] encryptedData = sc.encrypt(buff);
				dp.setData(encryptedData);
			}

			inOutSocket.send(dp);
			sendMessagesNumber.incrementAndGet();

		} catch (Throwable t) {
			Log.e(TAG_SEND,
					"Send error: " + ti + " " + message.toShortString(true), t);
			TransportManager.transportError(flags, ti, t);
		}

	}

	/**
	 * Sends message by UDP from byte array
	 *
	 * @param messageAsBytes
	 *            message as byte array
	 * @param ti
	 *            receipt for message processing
	 * @param flags
	 *            flags passed to TransportManager.transportError
	 * @throws SipException
	 *             there is no UDP transport in 'ti'
	 */

	public static void sendRawMessage(byte[] messageAsBytes, TransportInfo ti,
			int flags) throws SipException {

		ti.checkCurrentRemoteAddress();

		TransportHostPort transportHostPort = ti.getCurrentRemoteAddress();
		if (transportHostPort.getTransport() != Transport.UDP) {
			throw new IllegalArgumentException("No UDP transport="
					+ transportHostPort.getTransport());
		}

		if (!isOn()) {
			Log.e(TAG_SEND,
                          "Udp transport is off line, try to send: " + ti + " raw message");
			TransportManager.transportError(flags, ti, new RuntimeException(
					"UDP transport is off line"));
			return;
		}

		ListenPoint lp = ti.getListenPoint(Transport.UDP);
		if (lp.isClosed()) {
			Log.e(TAG_SEND,
                            "Udp transport - listen point closed, try to send: "
							+ ti + " raw message");
			TransportManager.transportError(flags, ti, new RuntimeException(
					"UDP transport - listen point closed"));
			return;
		}

		UdpListenPoint ulp = (UdpListenPoint) lp;
		DatagramSocket inOutSocket = ulp.inOutSocket;

		try {
			DatagramPacket dp = new DatagramPacket(messageAsBytes,
					messageAsBytes.length);
			dp.setAddress(transportHostPort.getAddress());
			dp.setPort(transportHostPort.getPort());
			Log.d(TAG_SEND, "Send: " + ti + " raw message");
			inOutSocket.send(dp);

		} catch (Throwable t) {
			Log.e(TAG_SEND, "Send error: " + ti + " raw message" + t);
			TransportManager.transportError(flags, ti, t);
		}
	}

	/**
	 * Returns number of sent or received UDP messages. The receive counter is
	 * increasing when new TransportInfo object is passed to UdpQueue, not when
	 * real message received from socket.
	 */

	public static long getMessagesNumber(boolean send) {
		return send ? sendMessagesNumber.get() : receiveMessagesNumber.get();
	}

	/**
	 * Sets counter to zero.
	 *
	 * @param send
	 *            if <b>true</b> - reset send messages number, if <b>false</b> -
	 *            receive messages number.
	 */

	public static void clearMessagesNumber(boolean send) {
		if (send) {
			sendMessagesNumber.set(0L);
		} else {
			receiveMessagesNumber.set(0L);
		}
	}

}
