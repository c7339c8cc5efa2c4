/*
 * Declares one callback that takes a SIP message, its transport info and integer flags.
 */
package com.oblezo.sip.stack.transport;

import com.oblezo.sip.stack.message.SipMessage;

public interface BeforeSendMessageInterface {

	void beforeSendMessage(SipMessage message, TransportInfo ti, int flags);

}
