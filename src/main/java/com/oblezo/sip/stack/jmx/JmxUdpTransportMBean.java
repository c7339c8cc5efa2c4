package com.oblezo.sip.stack.jmx;

import com.oblezo.sip.stack.SipException;

/**
 * UDP transport JMX support.
 *
 */

public interface JmxUdpTransportMBean {


	/**
	 * Returns UDP SO Timeout
	 * @return SO Timeout
	 */
	int getUdpSoTimeout() throws SipException;

	/**
	 * Sets UDP SO Timeout
	 * @param soTimeout SO Timeout
	 */
	void setUdpSoTimeout(int soTimeout) throws SipException;

	/**
	 * Returns UDP Receive Buffer Size
	 * @return Size of UDP Receive Buffer Size
	 */
	int getUdpReceiveBufferSize() throws SipException;

	/**
	 * Sets UDP Receive Buffer Size
	 * @param size Size of UDP Receive Buffer Size
	 */
	void setUdpReceiveBufferSize(int size) throws SipException;

	/**
	 * Returns UDP Send Buffer Size
	 * @return Size of UDP Send Buffer Size
	 */
	int getUdpSendBufferSize() throws SipException;

	/**
	 * Sets UDP Send Buffer Size
	 * @param size Size of UDP Send Buffer Size
	 */
	void setUdpSendBufferSize(int size) throws SipException;

	/**
	 * Returns current UDP Queue size
	 * @return current UDP Queue size
	 */
	int getUdpQueueSize();
	
	/**
	 * Clears UDP Queue
	 */
	void clearUdpQueue();

	/**
	 * Returns maximum UDP Queue size
	 * @return maximum UDP Queue size
	 */
	int getUdpQueueMaxSize();
	
	/**
	 * Sets maximum UDP Queue size
	 * @param maxSize maximum UDP Queue size
	 */
	void setUdpQueueMaxSize(int maxSize);
	
	/**
	 * Returns minimum limit for UDP threads.
	 * @return minimum limit for UDP threads
	 */
	int getMinUdpParsers();
	
	/**
	 * Returns maximum limit for UDP Threads.
	 * @return maximum limit for UDP Threads
	 */
	int getMaxUdpParsers();
	
	/**
	 * Sets minimum limit for UDP Threads.
	 * @param number minimum limit for UDP Threads
	 */
	void setMinUdpParsers(int number);
	
	/**
	 * Sets maximum limit for UDP Threads.
	 * @param number maximum limit for UDP Threads
	 */
	void setMaxUdpParsers(int number);
	
	/**
	 * Returns current UDP Inspection (queue inspection) interval
	 * @return current UDP Inspection (queue inspection) interval
	 */
	int getUdpInspectionInterval();
	
	/**
	 * Sets UDP Inspection (queue inspection) interval
	 * @param ms UDP Inspection (queue inspection) interval
	 */
	void setUdpInspectionInterval(int ms);

}
