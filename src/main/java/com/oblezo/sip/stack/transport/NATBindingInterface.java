/*
 * Declares a lookup from one SIP socket address to its binding address.
 */
package com.oblezo.sip.stack.transport;

import java.net.InetSocketAddress;

public interface NATBindingInterface {
	InetSocketAddress getSipBinding(InetSocketAddress sipAddress);
}
