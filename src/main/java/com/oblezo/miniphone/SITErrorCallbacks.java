/*
 * Server INVITE transaction callbacks that meet an ACK timeout, an incoming CANCEL or a transport
 * error only by logging a warning that names the transaction, so none of these events changes any
 * state.
 */
package com.oblezo.miniphone;

import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.transaction.ServerInviteTransaction;
import com.oblezo.sip.stack.transaction.ServerInviteTransactionCallbacks;
import com.oblezo.sip.stack.transaction.ServerTransaction;
import com.oblezo.sip.stack.transport.TransportInfo;

class SITErrorCallbacks implements ServerInviteTransactionCallbacks {
	private static final String TAG = "SITec";

	@Override
	public void ackTimeout(ServerInviteTransaction sit) {
		Log.w(TAG, "ackTimeout " + sit);
	}

	@Override
	public void incomingCancel(ServerTransaction st, SipMessage cancelString,
			TransportInfo ti) {
		Log.w(TAG, "incomingCancel " + st);
	}

	/**
	 * The throwable is joined into the message text, so only its string form is logged, not its
	 * stack trace.
	 */
	@Override
	public void transportError(ServerTransaction st, Throwable t) {
		Log.w(TAG, "transportError " + t + " " + st);
	}

}
