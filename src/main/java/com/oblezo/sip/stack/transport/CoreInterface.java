/*
 * Declares the single entry point that receives an incoming SIP message with its transport info.
 */
package com.oblezo.sip.stack.transport;

import com.oblezo.sip.stack.message.SipMessage;

public interface CoreInterface {

	void incomingMessage(SipMessage message, TransportInfo ti);
}
