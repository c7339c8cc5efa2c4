/*
 * Interface through which a server transaction reports received CANCEL requests and transport
 * failures to its owner.
 */
package com.oblezo.sip.stack.transaction;

import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.transport.TransportInfo;

public interface ServerTransactionCallbacks {

    /**
     * Passes the matched transaction, the CANCEL message and its transport details.
     */
    void incomingCancel(ServerTransaction transaction, SipMessage cancelRequest, TransportInfo transportInfo);

    void transportError(ServerTransaction transaction, Throwable errorExplanation);
}
