package com.oblezo.sip.stack.dialog;

import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.transaction.ClientTransaction;
import com.oblezo.sip.stack.transport.TransportInfo;

public interface ClientPreSendCallback {

	/**
	 * A callback is called just before request is sent.  
	 * @param dlg dialog
	 * @param ct client transaction object
	 * @param request sip request message
	 * @param rtinfo last hop transport info
	 * @return returns true if message shouldn't be sent becouse of some specific user actions
	 * in this callback some message extracted ids might be changed to these new values.
	 */
	boolean preSend(Dialog dlg, ClientTransaction ct, SipRequest request, TransportInfo rtinfo);
}
