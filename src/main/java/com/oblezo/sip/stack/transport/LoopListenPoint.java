/*
 * Listen point for the LOOP transport that stores the given host and port directly and always
 * reports that no socket is linked.
 */
package com.oblezo.sip.stack.transport;

import java.net.InetAddress;

public class LoopListenPoint extends ListenPoint {

	private static final long serialVersionUID = -1698085806763546098L;

	@Override
	public Transport getTransport() {
		return Transport.LOOP;
	}

	public LoopListenPoint(InetAddress localHost, int localPort) {
		this.localHost = localHost;
		this.localPort = localPort;
	}
	
	@Override
	public boolean hasLinkedSocket() {
		return false;
	}
}
