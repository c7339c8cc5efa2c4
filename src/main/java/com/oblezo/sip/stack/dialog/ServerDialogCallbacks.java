package com.oblezo.sip.stack.dialog;

import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.transport.TransportInfo;

public interface ServerDialogCallbacks {

    /**
     * In case of receiving of ACK for 2xx response by ServerDialog
     * @param dlg       given dialog
     * @param ack       the sip request
     * @param info      Transport Info
     */
    public void ack(Dialog dlg, SipRequest ack, TransportInfo info);
}
