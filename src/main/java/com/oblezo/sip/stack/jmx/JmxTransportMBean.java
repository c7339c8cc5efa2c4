package com.oblezo.sip.stack.jmx;

import com.oblezo.sip.stack.SipException;

import java.net.InetAddress;

/**
 * Transport related JMX functionality.
 *
 */

public interface JmxTransportMBean {

	/**
	 * Returns list of listen points used by the Sip Connector
	 * @return list of listen points
	 */
	String getListenPointList();

	/**
	 * Adds UDP listen point
	 * @param hostAddress 
	 * @param port
	 * @param subnetBitsNumber
	 * @return true if successful
	 * @throws SipException
	 */
	boolean addUdpListenPoint(InetAddress hostAddress, int port, int subnetBitsNumber) throws SipException;

	/**
	 * Removes UDP listen point
	 * @param hostAddress 
	 * @param port
	 * @return true if successful
	 * @throws SipException
	 */
	boolean removeUdpListenPoint(InetAddress hostAddress, int port) throws SipException;

	/**
	 * Adds TCP listen point
	 * @param hostAddress 
	 * @param port
	 * @param subnetBitsNumber
	 * @return true if successful
	 * @throws SipException
	 */
	boolean addTcpListenPoint(InetAddress hostAddress, int port, int subnetBitsNumber) throws SipException;

	/**
	 * Removes TCP listen point
	 * @param hostAddress 
	 * @param port
	 * @return true if successful
	 * @throws SipException
	 */
	boolean removeTcpListenPoint(InetAddress hostAddress, int port) throws SipException;

	/**
	 * Adds TLS listen point
	 * @param hostAddress
	 * @param port
	 * @param subnetBitsNumber
	 * @return true if successful
	 * @throws SipException
	 */
	boolean addTlsListenPoint(InetAddress hostAddress, int port, int subnetBitsNumber) throws SipException;

	/**
	 * Removes TLS listen point
	 * @param hostAddress
	 * @param port
	 * @return true if successful
	 * @throws SipException
	 */
	boolean removeTlsListenPoint(InetAddress hostAddress, int port) throws SipException;

	/**
	 * Returns statistics for UDP threads
	 * @return statistics for UDP threads
	 */
	String getUdpThreadsStatistics();
	
	/**
	 * Returns statistics for UDP queue size
	 * @return statistics for queue size
	 */
	String getUdpQueueSizeStatistics();
	
	/**
	 * Returns statistics for TCP connections
	 * @return statistics for TCP connections
	 */
	String getTcpThreadsStatistics();
	
	/**
	 * Returns statistics for TLS connections
	 * @return statistics for TLS connections
	 */
	String getTlsThreadsStatistics();

	/**
	 * Returns statistics for current counters
	 * @return statistics for current counters
	 */
	String getMessagesCounters();
}
