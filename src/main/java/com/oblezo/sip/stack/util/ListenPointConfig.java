/*
 * Holds one listen point, a transport, host and port kept together in a TransportHostPort, plus a
 * subnet prefix length. Only the constructor checks that the prefix length is in 0..64; the setter
 * stores any value. Equality compares transport, host and port only, so two configs that differ
 * just in subnet bits are equal.
 */
package com.oblezo.sip.stack.util;

import com.oblezo.sip.stack.transport.Transport;
import com.oblezo.sip.stack.transport.TransportHostPort;

import java.net.InetAddress;

public class ListenPointConfig {

    private TransportHostPort thp;

    private int subnetBitsNumber;

    public Transport getTransport() {
        return thp.transport;
    }

    public java.net.InetAddress getHost() {
        return thp.host;
    }

    public int getPort() {
        return thp.port;
    }

    public int getSubnetBitsNumber() {
        return subnetBitsNumber;
    }


    public void setSubnetBitsNumber(int subnetBitsNumber) {
        this.subnetBitsNumber = subnetBitsNumber;
    }

    public ListenPointConfig(Transport transport, InetAddress host, int port, int subnetBitsNumber) {
        thp = new TransportHostPort(transport, host, port);
        // Both ends are allowed: 0 and 64 pass, while -1 or 65 throw before the field is set.
        if (subnetBitsNumber < 0 || subnetBitsNumber > 64) {
            throw new IllegalArgumentException("wrong subnetMaskBitsNumber " + subnetBitsNumber);
        }
        this.subnetBitsNumber = subnetBitsNumber;
    }

    @Override
	public boolean equals(Object obj) {
		boolean result;
		if ( !(obj instanceof ListenPointConfig) ) {
			result = false;
		} else {
			ListenPointConfig other = (ListenPointConfig)obj;
			result = thp.equals(other.thp);
		}
		return result;
	}

    public String toString() {
				StringBuilder sb = new StringBuilder();
								sb.append(thp);
								// A prefix of 0 is left out of the text, so a config with 24 bits
								// prints as the transport/host/port text followed by "/24".
								if (subnetBitsNumber > 0) {
												sb.append('/').append(subnetBitsNumber);
												}
				return sb.toString();
    }


}
