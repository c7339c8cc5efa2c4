package com.oblezo.sip.stack.jmx;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.transport.ListenPoint;
import com.oblezo.sip.stack.transport.TcpTransport;
import com.oblezo.sip.stack.transport.TlsTransport;
import com.oblezo.sip.stack.transport.TransportManager;
import com.oblezo.sip.stack.transport.UdpTransport;
import com.oblezo.sip.stack.util.SipStatistics;

import java.net.InetAddress;

/**
 * Transport related JMX functionality.
 *
 */

public class JmxTransport implements JmxTransportMBean {
	

	/* (non-Javadoc)
	 * @see com.oblezo.sip.stack.jmx.JmxTransportMBean#getListenPointList()
	 */

	public String getListenPointList() {
		StringBuilder sb = new StringBuilder();
		// UDP
		ListenPoint[] arr = UdpTransport.getListenPoints();
		for (ListenPoint lp : arr) {
			sb.append("UDP ").append(lp).append('\n');
		}
		// TCP
		arr = TcpTransport.getListenPoints();
		for (ListenPoint lp : arr) {
			sb.append("TCP ").append(lp).append('\n');
		}
		// TLS
		arr = TlsTransport.getListenPoints();
		for (ListenPoint lp : arr) {
			sb.append("TLS ").append(lp).append('\n');
		}
		
		return sb.toString();
	}

	/* (non-Javadoc)
	 * @see com.oblezo.sip.stack.jmx.JmxTransportMBean#addUdpListenPoint(java.net.InetAddress, int, int)
	 */

	public boolean addUdpListenPoint(InetAddress host, int port, int subnetBitsNumber) throws SipException {
		// returns "true" if success
		return UdpTransport.addListenPoint(host, port, subnetBitsNumber);
	}

	/* (non-Javadoc)
	 * @see com.oblezo.sip.stack.jmx.JmxTransportMBean#removeUdpListenPoint(java.net.InetAddress, int)
	 */

	public boolean removeUdpListenPoint(InetAddress host, int port) throws SipException {
		// returns "true" if success
		return UdpTransport.removeListenPoint(host, port);
	}

	/* (non-Javadoc)
	 * @see com.oblezo.sip.stack.jmx.JmxTransportMBean#addTcpListenPoint(java.net.InetAddress, int, int)
	 */

	public boolean addTcpListenPoint(InetAddress host, int port, int subnetBitsNumber) throws SipException {
		// returns "true" if success
		return TcpTransport.addListenPoint(host, port, subnetBitsNumber);
	}
	
	/* (non-Javadoc)
	 * @see com.oblezo.sip.stack.jmx.JmxTransportMBean#removeTcpListenPoint(java.net.InetAddress, int)
	 */

	public boolean removeTcpListenPoint(InetAddress host, int port) throws SipException {
		// returns "true" if success
		return TcpTransport.removeListenPoint(host, port);
	}
	
	/* (non-Javadoc)
	 * @see com.oblezo.sip.stack.jmx.JmxTransportMBean#addTlsListenPoint(java.net.InetAddress, int, int)
	 */

	public boolean addTlsListenPoint(InetAddress host, int port, int subnetBitsNumber) throws SipException {
		// returns "true" if success
		return TlsTransport.addListenPoint(host, port, subnetBitsNumber);
	}
	
	/* (non-Javadoc)
	 * @see com.oblezo.sip.stack.jmx.JmxTransportMBean#removeTlsListenPoint(java.net.InetAddress, int)
	 */

	public boolean removeTlsListenPoint(InetAddress host, int port) throws SipException {
		// returns "true" if success
		return TlsTransport.removeListenPoint(host, port);
	}
	
	
	public boolean getViaReceivedCheck() {
		return TransportManager.getViaReceivedCheck();
	}
	
	public void setViaReceivedCheck(boolean turnOn) {
		TransportManager.setViaReceivedCheck(turnOn);
	}
	
	/* (non-Javadoc)
	 * @see com.oblezo.sip.stack.jmx.JmxTransportMBean#getUdpThreadsStatistics()
	 */

	public String getUdpThreadsStatistics() {
		return UdpTransport.queue.getRunningUdpParsersStatistics();
	}
	
	/* (non-Javadoc)
	 * @see com.oblezo.sip.stack.jmx.JmxTransportMBean#getUdpQueueSizeStatistics()
	 */

	public String getUdpQueueSizeStatistics() {
		return UdpTransport.queue.getUdpQueueSizeStatistics();
	}
	
	/* (non-Javadoc)
	 * @see com.oblezo.sip.stack.jmx.JmxTransportMBean#getTcpThreadsStatistics()
	 */

	public String getTcpThreadsStatistics() {
		return TcpTransport.getConnectionTable().getStatistics();
	}

	/* (non-Javadoc)
	 * @see com.oblezo.sip.stack.jmx.JmxTransportMBean#getTlsThreadsStatistics()
	 */

	public String getTlsThreadsStatistics() {
		return TlsTransport.getConnectionTable().getStatistics();
	}

	/**
	 * Saves current counters as checkpoints to be used later for statistics
	 */
	public void setCheckPoint() {
		SipStatistics.saveCheckpoint();
	}

	/* (non-Javadoc)
	 * @see com.oblezo.sip.stack.jmx.JmxTransportMBean#getMessagesCounters()
	 */

	public String getMessagesCounters() {
		return SipStatistics.getSendReceiveCounters(false);
	}


}
