package com.oblezo.sip.stack.dialog;

import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.transaction.ServerTransaction;

public interface ServerDialogPRACKCallbacks {
    /**
     * target to receive PRACK without proper prack transaction is dropping
     */
    public void PRACKTimeout(Dialog dlg);

    /**
     * PRACK receiving on UAS side
     * @param dlg       given dialog
     * @param st        given ServerTransaction
     * @param response  corresponding response
     */
    public void incomingPRACK(Dialog dlg, ServerTransaction st, SipResponse response);
}
