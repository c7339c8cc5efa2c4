/*
 * Declares two callbacks that each receive a dialog and a refer id; one also gets an event, a
 * response and transport info, the other a server transaction.
 */
package com.oblezo.sip.stack.dialog;

import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.transaction.ServerTransaction;
import com.oblezo.sip.stack.transport.TransportInfo;

public interface ServerReferCallbacks {

    public void referStopToSendNotify(Dialog dlg, String referId, String event, SipMessage response, TransportInfo incomingServerTransportInfo);

    public void referIncomingTransaction(Dialog dlg, String referId, ServerTransaction st);
}
