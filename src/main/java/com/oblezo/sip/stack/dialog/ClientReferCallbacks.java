package com.oblezo.sip.stack.dialog;

import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.transaction.ServerTransaction;
import com.oblezo.sip.stack.transport.TransportInfo;

public interface ClientReferCallbacks {

	/**
     * notify or refer OK response.
     * @param dialog
     * @param referId
     * @param response
     * @param rtinfo
     */
    void referOkResponse(Dialog dialog, String referId, SipResponse response, TransportInfo rtinfo);

    /**
     * refer FAIL response.
     * @param dialog
     * @param referId
     * @param response
     * @param rtinfo
     */
    void referFailResponse(Dialog dialog, String referId, SipResponse response, TransportInfo rtinfo);

    /**
     * refer incoming NOTIFY request.
     * @param dialog
     * @param referId
     * @param st server transaction
     */
    void referIncomingNotify(Dialog dialog, String referId, ServerTransaction st);
}
