/*
 * Runs the server side of an INVITE. The constructor enters PROCEEDING, sendResponse sends
 * provisional and final responses, incomingMessage answers retransmitted INVITEs and absorbs ACKs,
 * and timeoutCallback ends transactions that never complete. A 1xx leaves the state alone, and a
 * 2xx terminates and removes the transaction at once. Any other final response enters COMPLETED,
 * is resent on a timer over unreliable transports and waits up to ackTimeoutInterval for an ACK.
 * An ACK moves the transaction to CONFIRMED, after which a UDP transaction lingers for
 * liveAfterConfirmedInterval, and a CANCEL that arrives before callbacks exist is held and
 * replayed by setCallbacks.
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

/**
 * An INVITE server transaction.
 */
public class ServerInviteTransaction extends ServerTransaction {

    private static final long serialVersionUID = -147030548413200017L;

    /**
     * Class-wide defaults in milliseconds; each new transaction copies them into its instance
     * fields at construction, so these setters change only transactions created afterwards.
     */
    static int FIRST_RETRANSMISSION_INTERVAL = 500;

    static int MAX_RETRANSMISSION_INTERVAL = 4000;

    static int ACK_TIMEOUT_INTERVAL = 32000;

    static int LIVE_AFTER_CONFIRMED_INTERVAL = 10000;

    public static int getDefaultFirstRetransmissionInterval() {
        return FIRST_RETRANSMISSION_INTERVAL;
    }

    public static void setDefaultFirstRetransmissionInterval(int ms) {
        FIRST_RETRANSMISSION_INTERVAL = ms;
    }

    public static int getDefaultMaxRetransmissionInterval() {
        return MAX_RETRANSMISSION_INTERVAL;
    }

    public static void setDefaultMaxRetransmissionInterval(int ms) {
        MAX_RETRANSMISSION_INTERVAL = ms;
    }

    public static int getDefaultAckTimeoutInterval() {
        return ACK_TIMEOUT_INTERVAL;
    }

    public static void setDefaultAckTimeoutInterval(int ms) {
        ACK_TIMEOUT_INTERVAL = ms;
    }

    public static int getDefaultLiveAfterConfirmedInterval() {
        return LIVE_AFTER_CONFIRMED_INTERVAL;
    }

    public static void setDefaultLiveAfterConfirmedInterval(int ms) {
        LIVE_AFTER_CONFIRMED_INTERVAL = ms;
    }

    /**
     * Per-transaction timers seeded from the defaults; the first two are passed to
     * startTransmissionJob as the first and maximum retransmission intervals, 500 ms and 4000 ms
     * by default.
     */
    int firstRetransmissionInterval = FIRST_RETRANSMISSION_INTERVAL;

    int maxRetransmissionInterval = MAX_RETRANSMISSION_INTERVAL;

    int ackTimeoutInterval = ACK_TIMEOUT_INTERVAL;

    int liveAfterConfirmedInterval = LIVE_AFTER_CONFIRMED_INTERVAL;

    /**
     * Set by incomingCancel only while the state is before COMPLETED, so setCallbacks can replay a
     * CANCEL that arrived before any callbacks were attached.
     */
    SipRequest cancelRequest;

    TransportInfo cancelTI;

    public int getFirstRetransmissionInterval() {
        return firstRetransmissionInterval;
    }

    public void setFirstRetransmissionInterval(int ms) {
        firstRetransmissionInterval = ms;
    }

    public int getMaxRetransmissionInterval() {
        return maxRetransmissionInterval;
    }

    public void setMaxRetransmissionInterval(int ms) {
        maxRetransmissionInterval = ms;
    }

    public int getAckTimeoutInterval() {
        return ackTimeoutInterval;
    }

    public void setAckTimeoutInterval(int ms) {
        ackTimeoutInterval = ms;
    }

    public int getLiveAfterConfirmedInterval() {
        return liveAfterConfirmedInterval;
    }

    public void setLiveAfterConfirmedInterval(int ms) {
        liveAfterConfirmedInterval = ms;
    }

    /**
     * Overrides the four timer values for this transaction only; call it before sendResponse,
     * because the retransmission and ACK jobs read these fields when a final response is sent.
     */
    public void setTimers(int firstRetransmissionInterval, int maxRetransmissionInterval, int ackTimeoutInterval,
            int liveAfterConfirmedInterval) {
        this.firstRetransmissionInterval = firstRetransmissionInterval;
        this.maxRetransmissionInterval = maxRetransmissionInterval;
        this.ackTimeoutInterval = ackTimeoutInterval;
        this.liveAfterConfirmedInterval = liveAfterConfirmedInterval;
    }

    @Override
    public void copyTimeoutsFrom(Transaction trn) {
        // The superclass copies liveAfterCompletedInterval and this adds
        // liveAfterConfirmedInterval; the cast throws ClassCastException if trn is not an INVITE
        // server transaction.
        super.copyTimeoutsFrom(trn);
        ServerInviteTransaction sit = (ServerInviteTransaction) trn;
        this.liveAfterConfirmedInterval = sit.liveAfterConfirmedInterval;
    }

    @Override
    public boolean isInviteTransaction() {
        return true;
    }

    public ServerInviteTransaction(SipRequest initialRequest, ServerTransactionId sti, TransportInfo initialRequestTI,
            ServerInviteTransactionCallbacks callbacks) throws SipException {
        super(initialRequest, sti, initialRequestTI, callbacks);
        // The superclass constructor has just set TRYING and started its timers, and an INVITE
        // transaction replaces that state with PROCEEDING straight away.
        setState(TransactionState.PROCEEDING, ServerSubstate.RECEIVE_REQUEST);
    }

    public ServerInviteTransaction(SipRequest initialRequest, TransportInfo initialRequestTI,
            ServerInviteTransactionCallbacks callbacks) throws SipException {
        this(initialRequest, ServerTransactionId.create(initialRequest), initialRequestTI, callbacks);
    }

    public void setCallbacks(ServerInviteTransactionCallbacks callbacks) {
        this.callbacks = callbacks;

        // A CANCEL held while PROCEEDING is delivered now, and a transaction already TERMINATED
        // reports a generic transport error so a late owner still learns it has ended; the
        // superclass setCallbacks is not called, so both cases are handled here.
        if (cancelRequest != null && state == TransactionState.PROCEEDING) {
            // receive cancel before setCallbacks
            callbacks.incomingCancel(this, cancelRequest, cancelTI);
        } else if (state == TransactionState.TERMINATED) {
            callbacks.transportError(this, new RuntimeException("(unspecified reason)"));
        }
    }

    public void incomingCancel(SipRequest cancelRequest, TransportInfo transportInfo) throws SipException {
        // Before COMPLETED the CANCEL is kept so setCallbacks can replay it; in any state it is
        // forwarded at once if callbacks are set.
        if (state.ordinal() < TransactionState.COMPLETED.ordinal()) {
            this.cancelTI = transportInfo;
            this.cancelRequest = cancelRequest;
        }
        if (callbacks != null) {
            callbacks.incomingCancel(this, cancelRequest, cancelTI);
        }
    }

    @Override
    public void sendResponse(SipResponse response) throws SipException {
        if (Log.isLoggable("Transaction", Log.DEBUG)) {
            Log.d("Transaction", toString(false) + " send response:\n" + response.toString());
        }

        // Rejected once a final response has moved the state to COMPLETED or beyond, for example a
        // 200 sent after a 486.
        if (state.ordinal() >= TransactionState.COMPLETED.ordinal()) {
            throw new SipException(toString(false) + " illegal state to send response: " + response.toShortString(true));
        }

        // Unlike the superclass, sending needs callbacks to be set; timeoutCallback later reports
        // ACK timeouts through them.
        if (callbacks == null) {
            throw new SipException("Please set callbacks before call sendResponse(...)");
        }

        // A response built without Via takes the request's Vias, which route it back along the
        // request's path.
        if (!response.hasVia()) {
            response.unlock();
            response.setVias(initialRequest.getVias()); // copy Vias from the request
        }

        // if the request is encrypted, mark the response as encrypted too
        if (SipCryptography.hasEncrypted(initialRequest)) {
            SipCryptography.setEncrypted(response);
        }

        // Stream transports need Content-Length to delimit messages; useAlwaisContentLength forces
        // it on other transports too.
        if (initialRequestTI.isStream() || this.useAlwaisContentLength) {
            response.forceContentLength();
        }

        // The response target is derived from the request's Via and its arrival transport, and is
        // tagged with this transaction as its data.
        TransportInfo viaResponseTI = TransportManager.createResponseTI(initialRequest, initialRequestTI);
        viaResponseTI.setData(this);
        int statusCode = response.getStatusCode();

        // Provisional responses from 100 to 199 are only sent and stored, so a retransmitted
        // INVITE gets the latest one again, and the state stays PROCEEDING.
        if (statusCode <= 199) {
            responseTI = TransportManager.sendResponse(response, initialRequestTI, viaResponseTI, 2);

            this.response = response;
        } else {
            stopTimeInterval();

            // A 2xx ends the transaction: it must carry a To tag, it is not retransmitted by this
            // class, and the transaction is removed before the send happens.
            if (statusCode < 300) {
                if (!response.getTo().hasTag()) {
                    throw new SipException("Final response that open the dialog must have to-tag");
                }

                setState(TransactionState.TERMINATED, ServerSubstate.SEND_OK);
                TransactionManager.removeTransaction(this);

                responseTI = TransportManager.sendResponse(response, initialRequestTI, viaResponseTI, 2);
                this.response = response;
            } else {
                // 401 and 407 get their own substate so the later ACK yields SEND_407_ACK_RECV; a
                // 486, for example, gives SEND_NON_OK.
                ServerSubstate substate = (statusCode == 401) || (statusCode == 407) ? ServerSubstate.SEND_407
                        : ServerSubstate.SEND_NON_OK;

                setState(TransactionState.COMPLETED, substate);

                responseTI = TransportManager.sendResponse(response, initialRequestTI, viaResponseTI, 2);

                this.response = response;

                // Only unreliable transports resend the final response on a timer; on a reliable
                // one it is sent once here and again only for a retransmitted INVITE.
                if (responseTI.isNotReliable()) {
                    startTransmissionJob(response, responseTI, firstRetransmissionInterval, maxRetransmissionInterval,
                            11);
                }

                // Bounds the wait for an ACK, 32 s by default; the ACK branch of incomingMessage
                // stops this job along with the retransmission job.
                startTimeoutJob(ackTimeoutInterval);
            }
        }
    }

    @Override
    public synchronized void incomingMessage(SipMessage message, TransportInfo transportInfo) throws SipException {
        // Responses never belong to a server transaction, so they are logged and dropped.
        if (message instanceof SipResponse) {
            Log.e("Transaction", toString(false) + " incoming response ignored, the response:\n" + message.toString());
            return;
        }

        SipRequest request = (SipRequest) message;

        if (request.getMethod().equals("INVITE")) {
            if (Log.isLoggable("Transaction", Log.DEBUG)) {
                Log.d("Transaction", toString(false) + " incoming INVITE:\n" + request.toString());
            }

            // Each INVITE seen here is counted as a retransmission; if no response has been stored
            // yet, nothing is resent.
            receiveRetransmissions++;

            if (response != null) {
                if (responseTI.isUDP()) {
                    TransportHostPort thp = transportInfo.getCurrentRemoteAddress();
                    TransportHostPort cur = responseTI.getCurrentRemoteAddress();

                    // retransmission came from a different remote address
                    if (!cur.getAddress().equals(thp.getAddress()) || cur.getPort() != thp.getPort()) {
                        int i = hasRPort ? thp.getPort() : message.getVia(true).getPort();
                        responseTI = responseTI.changeCurrentRemoteAddress(Transport.UDP, thp.getAddress(), i);
                        if (hasRPort && (response.getVia(true).getRPort() != thp.getPort())) {
                            response.unlock();
                            response.setVias(message.getVias());
                        }
                    }
                }

                // Only resends of final responses count toward sendRetransmissions.
                if (!response.isStatusCode1xx()) {
                    sendRetransmissions++;
                }

                TransportManager.sendMessage(response, responseTI, 2);
            }
        } else if (request.getMethod().equals("ACK")) {
            if (Log.isLoggable("Transaction", Log.DEBUG)) {
                Log.d("Transaction", toString(false) + " incoming ACK:\n" + request.toString());
            }

            // An ACK while PROCEEDING, before any final response, is ignored; otherwise both the
            // ACK timeout job and the retransmission job are stopped.
            if (state != TransactionState.PROCEEDING) {
                stopTimeoutJob();

                stopTransmissionJob();

                // A repeated ACK after CONFIRMED is only counted, while the first one moves to
                // CONFIRMED and keeps the 407 versus non-407 distinction in the substate.
                if (state.ordinal() >= TransactionState.CONFIRMED.ordinal()) {
                    receiveRetransmissions++;
                } else {
                    ServerSubstate substate = getSubstate() == ServerSubstate.SEND_407 ? ServerSubstate.SEND_407_ACK_RECV
                            : ServerSubstate.SEND_NON_OK_ACK_RECV;
                    setState(TransactionState.CONFIRMED, substate);
                    // Over UDP the transaction lingers for liveAfterConfirmedInterval, 10 s by
                    // default, so repeated ACKs still reach it and are counted; over other
                    // transports it is removed at once.
                    if (initialRequestTI.isUDP()) {
                        startRemoveTransactionJob(liveAfterConfirmedInterval);
                    } else {
                        TransactionManager.removeTransaction(this);
                    }
                }
            }
        } else {
            // Any method other than INVITE and ACK is logged and dropped.
            Log.e(
                    "Transaction",
                    "ServerInviteTransaction, request (non-INVITE/CANCEL/ACK) ignored\nRequest:\n"
                            + request.toString());
        }
    }

    @Override
    void timeoutCallback() {
        // Before COMPLETED no final response was sent in time, so the transaction simply ends as
        // RESPONSE_DID_NOT_SEND without a callback; in COMPLETED the ACK never came, and the owner
        // hears ackTimeout unless the final response was 487.
        if (state.ordinal() < TransactionState.COMPLETED.ordinal()) {
            setState(TransactionState.TERMINATED, ServerSubstate.RESPONSE_DID_NOT_SEND);

            // not sent error, just simple remove transaction
            TransactionManager.removeTransaction(this);
        } else if (state == TransactionState.COMPLETED) {
            setState(TransactionState.TERMINATED, ServerSubstate.ACK_TIMEOUT);
            TransactionManager.removeTransaction(this);
            if (response.getStatusCode() != 487) {
                ((ServerInviteTransactionCallbacks) callbacks).ackTimeout(this);
            }
        }
    }
}
