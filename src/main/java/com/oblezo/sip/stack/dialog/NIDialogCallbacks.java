package com.oblezo.sip.stack.dialog;

import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.transaction.ClientTransaction;
import com.oblezo.sip.stack.transaction.Transaction;
import com.oblezo.sip.stack.transport.TransportInfo;

/**
 * User implemented callback interface. User needs to implement this 
 * interface in order to get control over SIP protocol staff. Object
 * implements NIDialogCallbacks interface should be attached to {@link NIDialog}
 * for async incoming requests/response receive and async client request
 * transaction termination.
 *  */
public interface NIDialogCallbacks {

    /**
     * incoming response callback. User is notified about incoming response for 
     * request initially sent by user.
     * @param dialog
     * @param transaction whithin which response received
     * @param response response itself
     * @param rtinfo address info of receiving
     */
    void incomingResponse(NIDialog dialog, ClientTransaction transaction, SipResponse response, TransportInfo rtinfo);
    
    /**
     * incoming request callback. User is notified about incoming request.
     * @param dialog
     * @param transaction whithin which request received
     * @param request request itself
     * @param rtinfo address info of receiving
     */
    void incomingRequest(NIDialog dialog, Transaction transaction, SipRequest request, TransportInfo rtinfo);


    /**
     * responseTimeout notifies user of response timeout
     * @param dialog
     * @param transaction which produces timeout
     */
    void responseTimeout(NIDialog dialog, ClientTransaction transaction);
    
    /**
     * transportError notifies user of transport error.
     * @param dialog
     * @param transaction which produces transport error
     */
    void transportError(NIDialog dialog, Transaction transaction);    
}
