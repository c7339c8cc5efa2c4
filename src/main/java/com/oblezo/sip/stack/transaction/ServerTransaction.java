/*
 * Runs a server transaction for a received request and serves as the base for the INVITE variant,
 * which shares its response, responseTI, hasRPort and callbacks fields. Construction enters
 * TRYING, starts the time interval and schedules removal after liveWithoutSendAnswerInterval in
 * case no answer is sent. sendResponse sends through TransportManager and records the response,
 * moving to PROCEEDING on a 1xx or to COMPLETED on a final response. After a final response the
 * transaction is removed at once on reliable transports, or after liveAfterCompletedInterval on
 * others. incomingMessage answers request retransmissions by resending the last response, and
 * transportError terminates the transaction and tells the callbacks.
 */
package com.oblezo.sip.stack.transaction;

import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.transport.Transport;
import com.oblezo.sip.stack.transport.TransportHostPort;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;
import com.oblezo.sip.stack.util.SipCryptography;

public class ServerTransaction extends Transaction {

    private static final long serialVersionUID = -6493559074428944275L;

    /**
     * Defaults in milliseconds: 5 minutes for an unanswered request and 32 s after a final
     * response; instances copy them when constructed, so the setters affect only later
     * transactions.
     */
    static int LIVE_WITHOUT_SEND_ANSWER_INTERVAL = 5 * 60 * 1000;

    static int LIVE_AFTER_COMPLETED_INTERVAL = 32000;

    /**
     * Latest response sent, provisional or final; it is resent for each retransmitted request.
     */
    SipResponse response; // last sended response

    /**
     * Transport target the last response went to; on UDP, incomingMessage may redirect it to a
     * retransmission's source.
     */
    TransportInfo responseTI;

    int liveWithoutSendAnswerInterval = LIVE_WITHOUT_SEND_ANSWER_INTERVAL;

    int liveAfterCompletedInterval = LIVE_AFTER_COMPLETED_INTERVAL;

    public static int getDefaultLiveWithoutSendAnswerInterval() {
        return LIVE_WITHOUT_SEND_ANSWER_INTERVAL;
    }

    public static void setDefaultLiveWithoutSendAnswerInterval(int ms) {
        LIVE_WITHOUT_SEND_ANSWER_INTERVAL = ms;
    }

    public static int getDefaultLiveAfterCompletedInterval() {
        return LIVE_AFTER_COMPLETED_INTERVAL;
    }

    public static void setDefaultLiveAfterCompletedInterval(int ms) {
        LIVE_AFTER_COMPLETED_INTERVAL = ms;
    }

    /**
     * Transient, so it is null after deserialization until setCallbacks; transportError checks for
     * null before using it.
     */
    transient ServerTransactionCallbacks callbacks;

    /**
     * Whether the initial request's top Via has rport; this decides whether resent responses go to
     * the retransmission's source port or to its Via port.
     */
    boolean hasRPort;

    public ServerTransaction(SipRequest initialRequest, ServerTransactionId sti, TransportInfo initialRequestTI,
            ServerTransactionCallbacks callbacks) throws SipException {
        super(initialRequest, sti, initialRequestTI);
        this.callbacks = callbacks;

        // Subclasses may replace this state in their own constructors; the removal job covers a
        // request that never gets an answer.
        setState(TransactionState.TRYING, ServerSubstate.RECEIVE_REQUEST);

        hasRPort = initialRequest.getVia(true).hasRPort();

        startTimeInterval();
        startRemoveTransactionJob(liveWithoutSendAnswerInterval);
    }

    public int getLiveAfterCompletedInterval() {
        return liveAfterCompletedInterval;
    }

    public void setLiveAfterCompletedInterval(int ms) {
        liveAfterCompletedInterval = ms;
    }

    @Override
    public void copyTimeoutsFrom(Transaction trn) {
        // Copies only liveAfterCompletedInterval; a trn that is not a ServerTransaction throws
        // ClassCastException.
        ServerTransaction st = (ServerTransaction) trn;
        this.liveAfterCompletedInterval = st.liveAfterCompletedInterval;
    }

    public boolean wasResponse() {
        return response != null;
    }

    public SipResponse getFinalResponse() {
        // A stored 1xx is not final: after a 180 is sent, getResponse returns it but this returns
        // null until COMPLETED.
        return state.ordinal() < TransactionState.COMPLETED.ordinal() ? null : response;
    }

    public SipResponse getResponse() {
        return response;
    }

    public TransportInfo getFinalResponseTI() {
        return state.ordinal() < TransactionState.COMPLETED.ordinal() ? null : responseTI;
    }

    public void setCallbacks(ServerTransactionCallbacks callbacks) {
        this.callbacks = callbacks;
        // A transaction that has already ended reports a generic transport error to a newly set
        // owner.
        if (state == TransactionState.TERMINATED) {
            callbacks.transportError(this, new RuntimeException("(reason unspecified)"));
        }
    }

    public ServerTransaction(SipRequest initialRequest, TransportInfo initialRequestTI,
            ServerTransactionCallbacks callbacks) throws SipException {
        this(initialRequest, ServerTransactionId.create(initialRequest), initialRequestTI, callbacks);
    }

    @Override
    public boolean isClientTransaction() {
        return false;
    }

    @Override
    public boolean isServerTransaction() {
        return true;
    }

    @Override
    public String toString() {
        return toString(true);
    }

    @Override
    String toString(boolean withTimerJobs) {
        return "server transaction " + super.toString(withTimerJobs);
    }

    @Override
    public synchronized void transportError(Throwable errorExplanation) {
        // The transaction is terminated and removed before the owner is told, and the owner is
        // told only if callbacks are set.
        setState(TransactionState.TERMINATED, ServerSubstate.TRANSPORT_ERROR);
        TransactionManager.removeTransaction(this);
        Log.e("Transaction", toString(false) + " transport error");
        if (callbacks != null) {
            callbacks.transportError(this, errorExplanation);
        }
    }

    public void sendResponse(SipResponse response) throws SipException {
        // Once COMPLETED, further responses are rejected, so at most one final response is sent.
        if (state.ordinal() >= TransactionState.COMPLETED.ordinal()) {
            throw new SipException(toString(false) + " illegal state to send response: "
                    + response.toShortString(true));
        }

        if (Log.isLoggable("Transaction", Log.DEBUG)) {
            Log.d("Transaction", toString(true) + " send response:\n" + response.toString());
        }

        if (!response.hasVia()) {
            response.unlock();
            response.setVias(initialRequest.getVias()); // copy Vias from the request
        }

        // if the request is encrypted, mark the response as encrypted too
        if (SipCryptography.hasEncrypted(initialRequest)) {
            SipCryptography.setEncrypted(response);
        }

        if (initialRequestTI.isStream() || this.useAlwaisContentLength) {
            response.forceContentLength();
        }

        TransportInfo viaResponseTI = TransportManager.createResponseTI(initialRequest, initialRequestTI);
        viaResponseTI.setData(this);
        // The response is sent before the state changes, so a send that throws leaves the state
        // and stored response as they were.
        responseTI = TransportManager.sendResponse(response, initialRequestTI, viaResponseTI, 2);
        this.response = response;

        int statusCode = response.getStatusCode();

        // For example, 100 gives PROCEEDING with SEND_1xx, 200 gives SEND_OK, 407 gives SEND_407
        // and 404 gives SEND_NON_OK, and every status from 200 up moves to COMPLETED.
        if (statusCode < 200) {
            setState(TransactionState.PROCEEDING, ServerSubstate.SEND_1xx);
        } else {
            stopTimeInterval();

            ServerSubstate substate = statusCode < 300 ? ServerSubstate.SEND_OK
                    : (statusCode == 401) || (statusCode == 407) ? ServerSubstate.SEND_407
                            : ServerSubstate.SEND_NON_OK;

            setState(TransactionState.COMPLETED, substate);

            // On an unreliable transport the transaction stays for liveAfterCompletedInterval so
            // retransmitted requests get the final response again; otherwise it is removed
            // immediately.
            if (initialRequestTI.isNotReliable()) {
                startRemoveTransactionJob(liveAfterCompletedInterval);
            } else {
                TransactionManager.removeTransaction(this);
            }
        }
    }

    @Override
    public synchronized void incomingMessage(SipMessage message, TransportInfo transportInfo) throws SipException {
        if (message instanceof SipResponse) {
            Log.e("Transaction", toString(false) + " incoming response ignored\nResponse:\n" + message.toString());
            return;
        }
        // Any request reaching here counts as a retransmission; without a stored response there is
        // nothing to resend.
        receiveRetransmissions++;

        if (response != null) {
            if (responseTI.isUDP()) {
                TransportHostPort thp = transportInfo.getCurrentRemoteAddress();
                TransportHostPort cur = responseTI.getCurrentRemoteAddress();
                // retransmission came from a different remote address
                if (!cur.getAddress().equals(thp.getAddress()) || (cur.getPort() != thp.getPort())) {
                    int i = hasRPort ? thp.getPort() : message.getVia(true).getPort();
                    responseTI = responseTI.changeCurrentRemoteAddress(Transport.UDP, thp.getAddress(), i);
                    if (hasRPort && (response.getVia(true).getRPort() != thp.getPort())) {
                        response.unlock();
                        response.setVias(message.getVias());
                    }
                }
            }

            // Resends of provisional responses are not counted in sendRetransmissions.
            if (!response.isStatusCode1xx()) {
                sendRetransmissions++;
            }

            TransportManager.sendMessage(response, responseTI, 2);
        }
    }
}
