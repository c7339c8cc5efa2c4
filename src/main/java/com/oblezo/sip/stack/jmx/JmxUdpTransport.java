/*
 * Exposes UDP transport settings to JMX by passing calls to static members of UdpTransport. Socket
 * timeout and buffer sizes go through static UdpTransport methods, which may throw SipException to
 * the JMX caller. Queue size, maximum queue size, parser bounds and the inspection interval go
 * through the shared static queue object, and those methods declare no checked exception. All
 * instances of this bean share one transport state.
 */
package com.oblezo.sip.stack.jmx;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.transport.UdpTransport;

/**
 * UDP  transport JMX support.
 *
 */

public class JmxUdpTransport implements JmxUdpTransportMBean {

	/* (non-Javadoc)
	 * @see com.oblezo.sip.stack.jmx.JmxUdpTransportMBean#getUdpSoTimeout()
	 */

	public int getUdpSoTimeout() throws SipException {
		// SipException from the transport is not caught here and reaches the JMX caller as is.
		return UdpTransport.getSoTimeout();
	}

	/* (non-Javadoc)
	 * @see com.oblezo.sip.stack.jmx.JmxUdpTransportMBean#setUdpSoTimeout(int)
	 */

	public void setUdpSoTimeout(int soTimeout) throws SipException {
		UdpTransport.setSoTimeout(soTimeout);
	}

	/* (non-Javadoc)
	 * @see com.oblezo.sip.stack.jmx.JmxUdpTransportMBean#getUdpReceiveBufferSize()
	 */

	public int getUdpReceiveBufferSize() throws SipException {
		return UdpTransport.getReceiveBufferSize();
	}

	/* (non-Javadoc)
	 * @see com.oblezo.sip.stack.jmx.JmxUdpTransportMBean#setUdpReceiveBufferSize(int)
	 */

	public void setUdpReceiveBufferSize(int size) throws SipException {
		// The size is forwarded unchanged, with no check in this class.
		UdpTransport.setReceiveBufferSize(size);
	}

	/* (non-Javadoc)
	 * @see com.oblezo.sip.stack.jmx.JmxUdpTransportMBean#getUdpSendBufferSize()
	 */

	public int getUdpSendBufferSize() throws SipException {
		return UdpTransport.getSendBufferSize();
	}

	/* (non-Javadoc)
	 * @see com.oblezo.sip.stack.jmx.JmxUdpTransportMBean#setUdpSendBufferSize(int)
	 */

	public void setUdpSendBufferSize(int size) throws SipException {
		// The send buffer size is forwarded unchanged, like the receive size.
		UdpTransport.setSendBufferSize(size);
	}

	/* (non-Javadoc)
	 * @see com.oblezo.sip.stack.jmx.JmxUdpTransportMBean#getUdpQueueSize()
	 */

	public int getUdpQueueSize() {
		// The queue's size at the moment of the call, which may change as soon as it returns.
		return UdpTransport.queue.getSize();
	}

	/* (non-Javadoc)
	 * @see com.oblezo.sip.stack.jmx.JmxUdpTransportMBean#clearUdpQueue()
	 */

	public void clearUdpQueue() {
		// Emptying is left to the queue's own method; this bean holds no queue state of its own.
		UdpTransport.queue.clearUdpQueue();
	}
	
	/* (non-Javadoc)
	 * @see com.oblezo.sip.stack.jmx.JmxUdpTransportMBean#getUdpQueueMaxSize()
	 */
	public int getUdpQueueMaxSize() {
		return UdpTransport.queue.getMaxSize();
	}
	
	/* (non-Javadoc)
	 * @see com.oblezo.sip.stack.jmx.JmxUdpTransportMBean#setUdpQueueMaxSize(int)
	 */
	public void setUdpQueueMaxSize(int maxSize) {
		// The new maximum is forwarded unchanged to the queue.
		UdpTransport.queue.setMaxSize(maxSize);
	}
	
	/* (non-Javadoc)
	 * @see com.oblezo.sip.stack.jmx.JmxUdpTransportMBean#getMinUdpParsers()
	 */
	public int getMinUdpParsers() {
		return UdpTransport.queue.getMinUdpParsers();
	}
	
	/* (non-Javadoc)
	 * @see com.oblezo.sip.stack.jmx.JmxUdpTransportMBean#getMaxUdpParsers()
	 */
	public int getMaxUdpParsers() {
		return UdpTransport.queue.getMaxUdpParsers();
	}
	
	/* (non-Javadoc)
	 * @see com.oblezo.sip.stack.jmx.JmxUdpTransportMBean#setMinUdpParsers(int)
	 */
	public void setMinUdpParsers(int number) {
		// Min and max parser counts are set by separate calls, and this class does not compare
		// them.
		UdpTransport.queue.setMinUdpParsers(number);
	}
	
	/* (non-Javadoc)
	 * @see com.oblezo.sip.stack.jmx.JmxUdpTransportMBean#setMaxUdpParsers(int)
	 */
	public void setMaxUdpParsers(int number) {
		// Forwarded unchanged, like the minimum.
		UdpTransport.queue.setMaxUdpParsers(number);
	}
	
	/* (non-Javadoc)
	 * @see com.oblezo.sip.stack.jmx.JmxUdpTransportMBean#getUdpInspectionInterval()
	 */
	public int getUdpInspectionInterval() {
		return UdpTransport.queue.getUdpInspectionInterval();
	}
	
	/* (non-Javadoc)
	 * @see com.oblezo.sip.stack.jmx.JmxUdpTransportMBean#setUdpInspectionInterval(int)
	 */
	public void setUdpInspectionInterval(int ms) {
		// The ms interval is forwarded unchanged to the queue.
		UdpTransport.queue.setUdpInspectionInterval(ms);
	}
}
