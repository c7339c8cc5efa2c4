/*
 * Server transaction callbacks that answer an incoming CANCEL and a transport error only by
 * logging them at error level; the CANCEL entry logs the message itself, and the error entry logs
 * only the throwable.
 */
package com.oblezo.miniphone;

import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.transaction.ServerTransaction;
import com.oblezo.sip.stack.transaction.ServerTransactionCallbacks;
import com.oblezo.sip.stack.transport.TransportInfo;

class ServerTransactionCallbacksImpl implements ServerTransactionCallbacks {
	static final String TAG = "STcbck";

	@Override
	public void incomingCancel(ServerTransaction st, SipMessage cancel,
			TransportInfo ti) {
		Log.e(TAG, "ServerTransactinCallbacks.incomingCancel " + cancel);
	}

	@Override
	public void transportError(ServerTransaction st, Throwable t) {
		Log.e(TAG, "ServerTransactionCallbacks.transportError " + t);
	}
}
