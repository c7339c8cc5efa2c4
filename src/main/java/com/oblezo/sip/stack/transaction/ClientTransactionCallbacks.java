package com.oblezo.sip.stack.transaction;

import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.transport.TransportInfo;

public interface ClientTransactionCallbacks {
    /**
     * @param t2            reference to the transction that
     *                      initiated the request.
     * @param res           received response - it can be provisional or final
     * @param remoteAddress transport info of the received response.
     */
    public void response(ClientTransaction t2, SipResponse res, TransportInfo remoteAddress);

    /**
     * Callback indicating that no response was received in time
     * and no further remote address is left to try.
     * The client transaction is already TERMINATED when this callback is called.
     *
     * @param t Client transaction reference.
     */
    public void responseTimeout(ClientTransaction t);
    /**
     * This method gets control just before the first sending of the request
     * by the transaction, in startInitialRequestTransmission().
     * The application can change the request here.
     * If false is returned, the request is not sent.
     *
     * @param ct          - caller ClientTransaction
     * @param messageRef  -  reference to the sip-message given to send
     * @param destination - destination of the request.
     * @return false if a sending is not allowed
     */
    public boolean preSend(ClientTransaction ct, SipRequest messageRef, TransportInfo destination);

    /**
     * Callback indicating that no final response was received in PROCEEDING state
     * before the proceeding timeout.
     *
     * @see ClientTransaction
     */
    public void proceedingTimeout(ClientTransaction clientTransaction);

    /**
     * Callback indicating a transport error when no further remote address
     * is left to try.
     *
     * @param ct               ClientTransaction where the error occurred.
     * @param errorDescription Description of ocurring error.
     */

    public void transportError(ClientTransaction ct, Throwable errorDescription);
}
