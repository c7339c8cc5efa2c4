package com.oblezo.sip.stack.dialog;

import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.transaction.ClientTransaction;
import com.oblezo.sip.stack.transport.TransportInfo;

public interface NIDialogPreSendCallback {

	/**
	 * A callback is called just before outgoing request is sent.  
	 * @param dlg dialog
	 * @param ct client transaction context object
	 * @param msg sip request message
	 * @param rtinfo last hop transport info
	 * @return true if message shouldn't be sent because of some specific user actions
	 */
	boolean preSend(NIDialog dlg, ClientTransaction ct, SipRequest msg, TransportInfo rtinfo);
}
