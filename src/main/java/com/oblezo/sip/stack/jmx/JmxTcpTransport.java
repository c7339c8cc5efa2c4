/*
 * Exposes TcpTransport's settings and connection table as management attributes; each method
 * delegates to static TcpTransport members, so every instance reads and changes the same shared
 * state.
 */
package com.oblezo.sip.stack.jmx;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.transport.TcpTransport;

public class JmxTcpTransport implements JmxTcpTransportMBean {

    public int getTcpSoTimeout()	throws SipException {
        return TcpTransport.getSoTimeout();
    }

    public void setTcpSoTimeout(int soTimeout)	throws SipException {
    	TcpTransport.setSoTimeout(soTimeout);
    }
    
   	public int getMaxOpenSockets() {
   		return TcpTransport.getMaxConnectionsAccepted();
   	}

   	public void setMaxOpenSockets(int maxOpenSockets)	throws SipException {
   		// TcpTransport is called only when the requested limit differs from the current one.
   		if (getMaxOpenSockets() != maxOpenSockets) {
   			TcpTransport.setMaxConnectionsAccepted(maxOpenSockets);
   		}
   	}
   	
    public int getCleaningInterval() {
    	// Cast to int to fit the attribute type, as is the keep-alive time below.
    	return (int) TcpTransport.getCleaningInterval();
    }

    public void setCleaningInterval(int ms) {
    	TcpTransport.setCleaningInterval(ms);
    }

    public int getTcpConnectionNumber() {
    	return TcpTransport.getConnectionTable().size();
    }
    
    public void clearTcpConnections() {
    	TcpTransport.clear();
    }

    public String getTcpConnection(String hostPort) {
    	// Returns the connection table's text for the single hostPort key given.
    	return TcpTransport.getConnectionTable().toString(hostPort);
    }

    public int getKeepAliveTime() {
        return (int) TcpTransport.getKeepAlive();
    }

    public void setKeepAliveTime(int timeMs) {
    	TcpTransport.setKeepAlive(timeMs);
    }
}
