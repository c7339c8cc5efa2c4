package com.oblezo.sip.stack.dialog;

import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.transport.TransportInfo;

/**
 * Client dialog provisional message callback interface
 */
public interface ClientDialogCallbacks {

	/**
     * 1xx response callback.
     * @param dialog
     * @param response
     * @param rtinfo
     */
    void provisionalResponse(Dialog dialog, SipResponse response, TransportInfo rtinfo);

    /**
     * 2xx Ok response callback.
     * @param dialog
     * @param response
     * @param rtinfo
     */
	void okResponse(Dialog dialog, SipResponse response, TransportInfo rtinfo);

}
