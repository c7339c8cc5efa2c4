/*
 * Immutable triple of transport, host and port with value equality over all three fields, a text
 * form of transport/host:port, and a formatter for arrays of them.
 */
package com.oblezo.sip.stack.transport;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class TransportHostPort implements Cloneable, Serializable
{
	static final long serialVersionUID = 809230923420L;

	public final Transport transport;
	public final InetAddress host;
	public final int port;
	
	public TransportHostPort( Transport transport, InetAddress host, int port) {
		this.transport = transport;
		this.host = host;
		this.port = port;
	}
	
	public TransportHostPort( Transport transport, InetSocketAddress sa) {
	    this(transport, sa.getAddress(), sa.getPort());
	}
	
	public Transport getTransport() {
	    return this.transport;
	}
	
	public InetAddress getAddress() {
	    return host;
	}
	
	public int getPort() {
	    return port;
	}
	
	public String toString() {
		return transport.name() + '/' + host.getHostAddress() + ':' + port;
	}

    /**
     * Joins each element's text with single spaces inside brackets; an empty array gives "[]".
     */
    public static String getString( TransportHostPort[] thp)
    {
		StringBuilder sb = new StringBuilder();
		
		sb.append('[');
		int n = thp.length;
		for( int i = 0; i < n; i++) {
			if ( i != 0) sb.append(' ');
			sb.append(thp[i]);
		}
		sb.append(']');
    	
		return sb.toString();
    }

    /**
     * Shallow copy: the copy shares the same host object, and all fields are final.
     */
    public Object clone() {
        try {
            return super.clone();
        }
        catch ( CloneNotSupportedException e) {
            // this shouldn't happen, since we are Cloneable
            throw new InternalError();
        }
    }

	/**
	 * Uses exactly the three fields that equals compares, so equal instances hash alike; the
	 * transport contributes its ordinal.
	 */
	public int hashCode() {
		return 31 * (17 * port + host.hashCode()) + transport.ordinal();
	}

	public boolean equals( Object obj) {
		if ( !( obj instanceof TransportHostPort) )
			return false;
		
		TransportHostPort thp = (TransportHostPort)obj;
		return 
			this.transport == thp.transport &&
			this.port == thp.port &&
			this.host.equals(thp.host);
	}
}// class TransportHostPort
