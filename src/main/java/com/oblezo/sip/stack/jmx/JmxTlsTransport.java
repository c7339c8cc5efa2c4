/*
 * Exposes TLS transport settings and connection state to JMX by passing each attribute read or
 * write straight through to static members of TlsTransport, so every instance of this bean views
 * and changes one shared transport state. Only setMaxOpenSockets compares against the current
 * value before writing. The cleaning interval and keep-alive values are cast to int to fit the
 * MBean interface.
 */
package com.oblezo.sip.stack.jmx;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.transport.TlsTransport;

/**
 * TLS transport JMX support.
 *
 */

public class JmxTlsTransport implements JmxTlsTransportMBean {

	
	/* (non-Javadoc)
	 * @see com.oblezo.sip.stack.jmx.JmxTlsTransportMBean#getTlsSoTimeout()
	 */

	public int getTlsSoTimeout() throws SipException {
		// SipException from the transport passes through unchanged to the JMX caller.
		return TlsTransport.getSoTimeout();
	}

	/* (non-Javadoc)
	 * @see com.oblezo.sip.stack.jmx.JmxTlsTransportMBean#setTlsSoTimeout(int)
	 */

	public void setTlsSoTimeout(int soTimeout) throws SipException {
		TlsTransport.setSoTimeout(soTimeout);
	}

	/* (non-Javadoc)
	 * @see com.oblezo.sip.stack.jmx.JmxTlsTransportMBean#getMaxOpenSockets()
	 */

	public int getMaxOpenSockets() {
		return TlsTransport.getMaxConnectionsAccepted();
	}

	/* (non-Javadoc)
	 * @see com.oblezo.sip.stack.jmx.JmxTlsTransportMBean#setMaxOpenSockets(int)
	 */

	public void setMaxOpenSockets(int maxOpenSockets) throws SipException {
		// Reading the current limit first means setMaxConnectionsAccepted is called only on a real
		// change, so setting the same number again does nothing.
		if (getMaxOpenSockets() != maxOpenSockets) {
			TlsTransport.setMaxConnectionsAccepted(maxOpenSockets);
		}
	}

	/* (non-Javadoc)
	 * @see com.oblezo.sip.stack.jmx.JmxTlsTransportMBean#getCleaningInterval()
	 */

	public int getCleaningInterval() {
		// Cast to int for the MBean attribute; the setter passes an int value back in.
		return (int)TlsTransport.getCleaningInterval();
	}

	/* (non-Javadoc)
	 * @see com.oblezo.sip.stack.jmx.JmxTlsTransportMBean#setCleaningInterval(int)
	 */

	public void setCleaningInterval(int ms) {
		TlsTransport.setCleaningInterval(ms);
	}

	/* (non-Javadoc)
	 * @see com.oblezo.sip.stack.jmx.JmxTlsTransportMBean#getTlsConnectionNumber()
	 */

	public int getTlsConnectionNumber() {
		// The count is the connection table's size at the moment of the call and may change right
		// after it returns.
		return TlsTransport.getConnectionTable().size();
	}

	/* (non-Javadoc)
	 * @see com.oblezo.sip.stack.jmx.JmxTlsTransportMBean#clearTlsConnections()
	 */

	public void clearTlsConnections() {
		TlsTransport.clear();
	}
	
	/* (non-Javadoc)
	 * @see com.oblezo.sip.stack.jmx.JmxTlsTransportMBean#getTlsConnection(java.lang.String)
	 */

	public String getTlsConnection(String hostPort) {
		// hostPort is passed as given to the table's toString, with no format check in this class.
		return TlsTransport.getConnectionTable().toString(hostPort);
	}

	/* (non-Javadoc)
	 * @see com.oblezo.sip.stack.jmx.JmxTlsTransportMBean#getKeepAliveTime()
	 */

	public int getKeepAliveTime() {
		return (int) TlsTransport.getKeepAlive();
	}

	/* (non-Javadoc)
	 * @see com.oblezo.sip.stack.jmx.JmxTlsTransportMBean#setKeepAliveTime(int)
	 */

	public void setKeepAliveTime(int timeMs) {
		TlsTransport.setKeepAlive(timeMs);
	}

}
