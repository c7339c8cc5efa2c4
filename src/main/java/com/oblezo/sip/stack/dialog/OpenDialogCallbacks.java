package com.oblezo.sip.stack.dialog;

import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.transport.TransportInfo;

/**
 * Callback interface should be called when open dialog event occurs
 */
public interface OpenDialogCallbacks {
	
	/**
	 * Called inside dialog when dialog is terminated
	 */
	void terminated(Dialog dlg, DialogSubstate reason, SipMessage reasonMsg, TransportInfo rtinfo);
	
	void incomingMessage(Dialog dlg, SipMessage message, TransportInfo rtinfo);

	void reinviteRequest(Dialog dlg, boolean isIncoming, SipRequest request, TransportInfo tinfo);
	
	void reinviteAck(Dialog dlg, SipRequest ack, TransportInfo rtinfo);

	void reinviteOkResponse(Dialog dlg, boolean isIncoming, SipResponse response, TransportInfo rtinfo);

	/**
	 * Called when re-INVITE fails
	 */
	void reinviteFail(Dialog dlg, boolean timeout, ReinviteFail reason, SipMessage message,
			TransportInfo rtinfo);
}
