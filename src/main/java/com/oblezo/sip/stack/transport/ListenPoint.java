/*
 * Abstract local endpoint holding a host address, port, subnet prefix length, closed flag and
 * opaque user data, while subclasses supply the transport and say whether a socket is linked.
 * Equality combines transport, port and host, but the hash code uses only host and port, so points
 * that differ just by transport share a hash bucket.
 */
package com.oblezo.sip.stack.transport;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public abstract class ListenPoint implements Cloneable, Serializable {
	
	protected InetAddress localHost;
	protected int localPort;
	/**
	 * Transient, so user data is dropped on serialization and comes back null.
	 */
	protected transient Object userData;	
	protected boolean isClosed;
	protected short subnetBitsNumber;

	public InetSocketAddress getSocketAddress() {
		return new InetSocketAddress(localHost, localPort);		
	}
	
	public InetAddress getAddress() {
		return localHost;
	}
	
	public int getPort() {
		return localPort;
	}

	public abstract boolean hasLinkedSocket();
    
    public boolean isClosed() {
        return this.isClosed;
    }

    public void close() {
        this.isClosed = true;
    }

	public Object getUserData() {
		return userData;
	}
	
	/** Returns the subnetBitsNumber number setted to this listen point.
	 * @return number of subnet bits
	 */
	public int getSubnetBitsNumber() {
		return subnetBitsNumber;
	}

	/** Sets subnet bits number of this listen point. Value from 0 to 64.
	 * @param number - subnet bits number
	 */
	public void setSubnetBitsNumber(int number) {
		// Rejects values outside 0..64, so the short cast below never overflows.
		if (number < 0 || number > 64) {
			throw new IllegalArgumentException("Wrong subnetBitsNumber=" + number);
		}
		this.subnetBitsNumber = (short) number;
	}

	public void setUserData(Object userData) {
		this.userData = userData;
	}
	
	public abstract Transport getTransport();
	
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ListenPoint)) {
			return false;
		}
		ListenPoint lp = (ListenPoint) o;
		return getTransport() == lp.getTransport() &&
				localPort == lp.localPort && equalsLocalHost(lp);
	}
	
	public boolean equalsLocalHost(ListenPoint lp) {
        // Null-safe: two null hosts compare equal.
        return localHost == null ? lp.localHost == null : localHost.equals(lp.localHost);
	}

	@Override
	public int hashCode() {
		final int prime = 17;
		return (localHost != null ? localHost.hashCode() : 0) * prime + localPort;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(getTransport().name());
		sb.append('/').append(localHost.getHostAddress());
		sb.append(':').append(localPort);
		if (subnetBitsNumber > 0) {
			sb.append('/').append(subnetBitsNumber);
		}
		return sb.toString();
	}

}
