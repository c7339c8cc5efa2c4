package com.oblezo.sip.stack.jmx;

import com.oblezo.sip.stack.SipException;

/**
 * TLS transport JMX support.
 *
 */

public interface JmxTlsTransportMBean {

	/**
	 * Returns TLS SO Timeout
	 * @return SO Timeout
	 */
	int getTlsSoTimeout() throws SipException;

	/**
	 * Sets TLS SO Timeout
	 * @param soTimeout SO Timeout
	 */
	void setTlsSoTimeout(int soTimeout) throws SipException;

	/**
	 * Returns maximum number of open TLS sockets
	 * @return maximum number of open TLS sockets
	 */
	int getMaxOpenSockets();

	/**
	 * Sets maximum number of open TLS sockets
	 * @param maxOpenSockets maximum number of open TLS sockets
	 */
	void setMaxOpenSockets(int maxOpenSockets) throws SipException;

	/**
	 * Returns cleaning interval in ms
	 * @return cleaning interval
	 */
	int getCleaningInterval() ;

	/**
	 * Sets cleaning interval in ms
	 * @param ms cleaning interval in ms
	 */
	void setCleaningInterval(int ms);

	/**
	 * Returns Number of opened TLS connections
	 * @return Number of opened TLS connections
	 */
	int getTlsConnectionNumber() ;

	/**
	 * Clears all TLS connections
	 */
	void clearTlsConnections();

	/**
	 * Returns information for TLS connection by ISP
	 * @param hostPort Internet Service Point (hostPort)
	 * @return information
	 */
	String getTlsConnection(String hostPort);

	/* (non-Javadoc)
	 * Returns keep alive time
	 */
	int getKeepAliveTime();

	/**
	 * Makes TLS connection alive for 
	 * SIP messages send within given time interval 
	 * @param timeMs keep alive time in ms
	 */
	void setKeepAliveTime(int timeMs);
}
