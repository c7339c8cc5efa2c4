package com.oblezo.sip.stack.dialog;

public enum DialogSubstate {
	INIT, // dialog is created but is not used yet

	// --- creation substates ---
	RECEIVE_1XX, // received any provisional message
	SEND_1XX, // sent any provisional message
	RECEIVE_ACK, // received ACK on incoming OK response connected with this dialog
	RECEIVE_REINV_ACK, // received ACK on incoming RE-INVITE request connected with this dialog
	SEND_ACK, // sent ACK on incoming OK response connected with this dialog
	SEND_REINV_ACK, // sent ACK on incoming RE-INVITE request connected with this dialog
	SEND_REINV_RESPONSE, // send any response on incoming RE-INVITE request
	RECEIVE_REINV_NON_OK, // received bad (non OK) response on outgoing RE-INVITE request
	RECEIVE_OK, // received OK final response
	SEND_OK, // sent OK final response
	RESTORED, // dialog restored
	RECEIVE_REINV, // received RE-INVITE request
	SEND_REINV, // send RE-INVITE request

	// --- terminating substates ---
	CALLED_CLOSE, // terminated by closing
	CANCELED, // terminated because of request was canceled
	RECEIVE_BYE, // received BYE request
	RESPONSE_TIMEOUT, // terminated because of response timeout waiting for send INVITE request
	PROCEEDING_TIMEOUT, // terminated because of response timeout waiting for incoming INVITE request
	REINV_RESPONSE_TIMEOUT, // terminated because of response timeout waiting for send RE-INVITE request
	REINV_PROCEEDING_TIMEOUT, // terminated because of response timeout waiting
	// for incoming RE-INVITE request
	ACK_TIMEOUT, // no ACK request is got for incoming OK response
	REINV_ACK_TIMEOUT, // no ACK request is got for incoming RE-INVITE OK response
	TRANSPORT_ERROR, // terminated because of transport error
	RECEIVE_NON_OK, // terminated because of received non-OK response
	SEND_NON_OK, // terminated because of sent non-OK response
	EXPIRED, // terminated because of dialog expiration timer
	SEND_END_REQUEST, // terminated because sent end request BYE, CANCEL
	RECEIVE_END_REQUEST; // terminated because received end request BYE, CANCEL
}
