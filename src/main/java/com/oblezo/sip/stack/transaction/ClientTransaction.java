package com.oblezo.sip.stack.transaction;

import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.MaxForwards;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.Via;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;
import com.oblezo.sip.stack.util.SipCryptography;
import com.oblezo.sip.stack.util.SipUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ClientTransaction extends Transaction {
    private static final long serialVersionUID = -6591209554600554163L;

    /**
     * A single stateless instance is shared by every CANCEL transaction.
     */
    static CancelClientTransactionCallbacks cancelClientCallbacks = new CancelClientTransactionCallbacks();

    // Default Timeout/interval parameters.
    // They can be changed during normal work and it will affect transactions created afterwards.
    // If it is necessary, transaction's interval/timeout parameters should be changed on the transaction object.
    // T1: RTT interval
    static int FIRST_RETRANSMISSION_INTERVAL = 500;
    // The default value of T2 is 4s
    // The value of T2 SHOULD be set such that after
    // repeated attempts, requests will be sent every T2 seconds.
    static int MAX_RETRANSMISSION_INTERVAL = 4000;

    //    64*T1
    static int RESPONSE_TIMEOUT_INTERVAL = 32000;
    //    response timeout after a provisional response (requester waits for a final response)
    static int RESPONSE_TIMEOUT_AFTER_PROV_RESPONSE_INTERVAL = 50000;
    /**
     * Used only when the request went over an unreliable transport.
     */
    static int LIVE_AFTER_COMPLETED_INTERVAL = 10000;
    /**
     * Used only when a CANCEL was sent and the value is above 0.
     */
    static int LIVE_AFTER_PROCEEDING_TIMEOUT = 15000;

    // Instance parameters.  Values are copied from defaults.
    int firstRetransmissionInterval = FIRST_RETRANSMISSION_INTERVAL;
    int maxRetransmissionInterval = MAX_RETRANSMISSION_INTERVAL;
    int responseTimeoutInterval = RESPONSE_TIMEOUT_INTERVAL;
    int responseTimeoutAfterProvisionalResponseInterval = RESPONSE_TIMEOUT_AFTER_PROV_RESPONSE_INTERVAL;
    int liveAfterCompletedInterval = LIVE_AFTER_COMPLETED_INTERVAL;
    int liveAfterProceedingTimeout = LIVE_AFTER_PROCEEDING_TIMEOUT;

    /**
     * The request this transaction was created with.
     */
    SipRequest startRequest;

    /* <P> Indicator that at least one response (provisional or final)
     * was received by the client transaction for the request.
     */
    boolean wasResponse;

    // It is necessary to support BCP logic based on the availability and unavailability
    // of sent CANCEL and its result.
    enum CancelState {
        CANCEL_HAS_NOT_ORDERED,
        /**
         * The CANCEL has not been sent yet, but is ordered.
         * It is sent as soon as a provisional response is received.
         */
        CANCEL_WILL_BE_SEND,
        CANCEL_HAS_SENT
    }

    CancelState cancelState = CancelState.CANCEL_HAS_NOT_ORDERED;


    // notified about responses, timeouts and errors;
    // preSend is called before the 1st sending of the request.
    transient ClientTransactionCallbacks callbacks;

    boolean wasProceedingTimeout;

    // index of the remote address used in the first try.
    int startRemoteAddressIndex;

    //--- Final responses, one per To-tag.
    //    The user(application) can use these data.
    List responsesTable = new ArrayList();

    /**
     * One entry per distinct To-tag, holding the first final response seen with that tag.
     */
    static public class SavedResponse implements Serializable {
        public String     toTag; // for access to table
        public SipResponse finalResponse;

        public SavedResponse(String toTagArg, SipResponse finalResponseArg) {
            toTag = toTagArg;
            finalResponse = finalResponseArg;
        }

    }
    // ---------------------------------------------------------------
    //                          Default interval/timeouts parameters

    public static int getDefaultFirstRetransmissionInterval() {
        return FIRST_RETRANSMISSION_INTERVAL;
    }

    public static void setDefaultFirstRetransmissionInterval(int defaultFirstRetransmissionInterval) {
        FIRST_RETRANSMISSION_INTERVAL = defaultFirstRetransmissionInterval;
    }

    public static int getDefaultMaxRetransmissionInterval() {
        return MAX_RETRANSMISSION_INTERVAL;
    }

    public static void setDefaultMaxRetransmissionInterval(int defaultMaxRetransmissionInterval) {
        MAX_RETRANSMISSION_INTERVAL = defaultMaxRetransmissionInterval;
    }

    public static int getDefaultResponseTimeoutInterval() {
        return RESPONSE_TIMEOUT_INTERVAL;
    }

    public static void setDefaultResponseTimeoutInterval(int defaultResponseTimeoutInterval) {
        RESPONSE_TIMEOUT_INTERVAL = defaultResponseTimeoutInterval;
    }

    public static int getDefaultResponseTimeoutAfterTrying() {
        return RESPONSE_TIMEOUT_AFTER_PROV_RESPONSE_INTERVAL;
    }

    public static void setDefaultResponseTimeoutAfterTrying(int defaultResponseTimeoutAfterTrying) {
        RESPONSE_TIMEOUT_AFTER_PROV_RESPONSE_INTERVAL = defaultResponseTimeoutAfterTrying;
    }

    public static int getDefaultLiveAfterCompletedInterval() {
        return LIVE_AFTER_COMPLETED_INTERVAL;
    }

    public static void setDefaultLiveAfterCompletedInterval(int defaultLiveAfterCompletedInterval) {
        LIVE_AFTER_COMPLETED_INTERVAL = defaultLiveAfterCompletedInterval;
    }

    public static void setDefaultLiveAfterProceedingTimeout(int msec) {
        LIVE_AFTER_PROCEEDING_TIMEOUT = msec;
    }

    public static int getDefaultLiveAfterProceedingTimeout() {
        return LIVE_AFTER_PROCEEDING_TIMEOUT;
    }

    //---------------------------------------------------------
    //                          instance  parameters

    public ClientTransaction(SipRequest startRequestArg, TransportInfo initialRequestTIArg, ClientTransactionCallbacks callbacksArg) throws SipException {
        super(startRequestArg, null,
                initialRequestTIArg  // used for choice of destination address
        );

        startRequest = startRequestArg;

        // Over a stream transport, Content-Length is what delimits the message.
        if (initialRequestTI.isStream() || useAlwaisContentLength) {
            initialRequest.forceContentLength();
        }
        callbacks = callbacksArg;
        setState(TransactionState.CREATED, ClientSubstate.INIT);
    }

    /**
     * Returns sip-request, that are used to create this transaction.
     * It will be the request, that used to start client transaction.
     * <p/>
     * This message is immutable and, therefore, may be accessed without synchronization.
     *
     * @return SipRequest - request, that create current client transaction
     */

    public SipRequest getStartRequest() {
        return startRequest;
    }

    /**
     * used  for retry mechanism in switching over next remote address.
     * Should be called from synchronized block.
     */
    protected void resetState() {
        // need only in start of the transactions, that were not sent
        setState(TransactionState.CREATED, ClientSubstate.INIT);
        // Everything a sent attempt may have changed is cleared, so a restart begins as if never
        // sent. Timer values and callbacks are kept.
        wasResponse = false;
        cancelState = CancelState.CANCEL_HAS_NOT_ORDERED;
        wasProceedingTimeout = false;

        // The list is replaced, not cleared.
        responsesTable = new ArrayList();

        receiveRetransmissions = 0;
        sendRetransmissions = 0;
        time = 0;  // statistic
    }

    public int getFirstRetransmissionInterval() {
        return firstRetransmissionInterval;
    }

    public void setFirstRetransmissionInterval(int retransmissionT1) {
        this.firstRetransmissionInterval = retransmissionT1;
    }

    public int getMaxRetransmissionInterval() {
        return maxRetransmissionInterval;
    }

    public void setMaxRetransmissionInterval(int retransmissionT2) {
        this.maxRetransmissionInterval = retransmissionT2;
    }

    public int getResponseTimeoutInterval() {
        return responseTimeoutInterval;
    }

    public void setResponseTimeoutInterval(int timeout64T1) {
        this.responseTimeoutInterval = timeout64T1;
    }

    public int getResponseTimeoutAfterTrying() {
        return responseTimeoutAfterProvisionalResponseInterval;
    }

    public void setResponseTimeoutAfterTrying(int timeoutProceeding) {
        this.responseTimeoutAfterProvisionalResponseInterval = timeoutProceeding;
    }

    public int getLiveAfterCompletedInterval() {
        return liveAfterCompletedInterval;
    }

    public void setLiveAfterCompletedInterval(int _timeoutTimerK) {
        this.liveAfterCompletedInterval = _timeoutTimerK;
    }

    /**
     * @param ms - time in ms.
     */
    public void setLiveAfterProceedingTimeout(int ms) {
        liveAfterProceedingTimeout = ms;
    }

    public int getLiveAfterProceedingTimeout() {
        return liveAfterProceedingTimeout;
    }


    /**
     * Copies the live-after-completed, live-after-proceeding and
     * after-provisional-response timeouts from another client transaction.
     *
     * @param trn Transaction
     */
    @Override
    public void copyTimeoutsFrom(Transaction trn) {
        // Throws ClassCastException unless trn is a ClientTransaction. T1, T2 and the plain
        // response timeout are not copied.
        ClientTransaction ct = (ClientTransaction) trn;
        this.liveAfterCompletedInterval = ct.liveAfterCompletedInterval;
        this.liveAfterProceedingTimeout = ct.liveAfterProceedingTimeout;
        this.responseTimeoutAfterProvisionalResponseInterval = ct.responseTimeoutAfterProvisionalResponseInterval;
    }

    /**
     * Always returns true
     *
     * @return true
     */
    @Override
    public boolean isClientTransaction() {
        return true;
    }

    /**
     * Always returns false
     *
     * @return false
     */
    @Override
    public boolean isServerTransaction() {
        return false;
    }

    /**
     * Returns true if response (provisional or final) was received.
     *
     * @return true if response (provisional or final) was received.
     */
    public boolean wasResponse() {
        return wasResponse;
    }

    /**
     * This method changes default parameters of the timers
     * of this instance of ClientTransaction .
     *
     * @param firstRetransmissionInterline     - T1 (default 500 msec)
     * @param maxRetransmissionIntervalArg     - T2 (default 4000 msec)
     * @param responseTimeoutIntervalArg       in msec
     * @param responseAfterProvisionalInterval in msec
     * @param liveAfterCompletedInterline      time to live in COMPLETED state (in ms).
     */
    public void setTimers(int firstRetransmissionInterline, int maxRetransmissionIntervalArg,
                          int responseTimeoutIntervalArg, int responseAfterProvisionalInterval,
                          int liveAfterCompletedInterline) {
        // liveAfterProceedingTimeout is not set here and keeps its value.
        firstRetransmissionInterval = firstRetransmissionInterline;
        maxRetransmissionInterval = maxRetransmissionIntervalArg;
        responseTimeoutInterval = responseTimeoutIntervalArg;
        responseTimeoutAfterProvisionalResponseInterval = responseAfterProvisionalInterval;
        liveAfterCompletedInterval = liveAfterCompletedInterline;
    }

    public void setCallbacks(ClientTransactionCallbacks callbacksArg) {
        callbacks = callbacksArg;
    }

    public ClientTransactionCallbacks getCallbacks() {
        return callbacks;
    }


    @Override
    public String toString() {
        return toString(true);

    }

    @Override
    String toString(boolean addLongs) {
        return "client transaction " + super.toString(addLongs);
    }

    //================  Logic ========================================

    /**
     * Builds the request and sends it if preSend() returns true.
     * Starts resending timers and timeouts.
     * CREATED -> TRYING
     *
     * @throws SipException if the state is not CREATED, or a transaction with the
     *                      same id is already added in the transaction table.
     *                      In the latter case no timers are started.
     */
    public void startInitialRequestTransmission()
            throws SipException {
        if (state != TransactionState.CREATED) {
            throw new SipException("state must be CREATED, not " + state.name());
        }
        if (callbacks == null) {
            throw new IllegalStateException("Can't start initial request transmission without callbacks");
        }
        // '0.' ----------- build the request -----------------------------

        initialRequest = (SipRequest) startRequest.shallowClone();
        // The clone is unlocked because Via, Max-Forwards and preSend may alter it. startRequest
        // itself stays untouched for restarts.
        initialRequest.unlock(); // we can modify it now

        // When preSend returns false, nothing is sent, no id is set and the transaction is not
        // added to the table. The state stays CREATED, so this method may be called again.
        if (!callbacks.preSend(this, initialRequest, initialRequestTI)) {
            Log.w("Transaction", "preSend return false, before 1st sending");
        } else {
            // 2. Set Via and Max-Forward if need

            if (!initialRequest.hasVia()) {
                initialRequest.unlock();
                Via via = TransportManager.getLocalVia(initialRequestTI);
                initialRequest.setHeader(via);
            }
            if (!initialRequest.hasMaxForwards()) {
                initialRequest.unlock();
                MaxForwards mf = new MaxForwards(Transaction.getDefaultMaxForwards());
                initialRequest.setHeader(mf);
            }
            // The id is computed only after all header changes, so it matches the request actually
            // sent.
            initialRequest.regenerateIfNeed();
            setTransactionId(ClientTransactionId.create(initialRequest));
            // On a duplicate id the state stays CREATED and no timer or send has been started.
            if (TransactionManager.addTransaction(this) != null) {
                // transaction with such id exists
                throw new SipException("client transaction with the id, already exists:" + this);
            }
            // fix transaction state
            setState(TransactionState.TRYING, ClientSubstate.SEND_REQUEST);
            // attach the transaction before sending: a response or an error
            // may come before send() returns
            initialRequestTI.setData(this);
            // '1.' ----------- start internal timers -------------------
            // begin simultaneous time calculation for T1 and T2 and waiting responses.

            startTimeoutJob(responseTimeoutInterval);
            startTimeInterval();
            // send request

            TransportManager.sendMessage(initialRequest, initialRequestTI, 2);


            // '1.1' If it is not reliable transport -- then start retransmission timer
            if (initialRequestTI.isNotReliable()) {
                // INVITE retransmissions use a fixed 32000 ms cap instead of
                // maxRetransmissionInterval.
                if (initialRequest.getMethod().equals("INVITE")) {
                    startTransmissionJob(initialRequest, initialRequestTI, firstRetransmissionInterval, 32000, 7);
                } else {
                    startTransmissionJob(initialRequest, initialRequestTI, firstRetransmissionInterval, maxRetransmissionInterval, 11);
                }
            }


        }
    }


    /**
     * Processes a message received for this transaction.
     * <p>
     * You can't be sure that the state will not change immediately after returning.
     *
     * @param message   - SipMessage - response from the remote applicant
     * @param messageTI - TransportInfo of the received message
     * @throws SipException if an ordered CANCEL can't be sent.
     */

    @Override
    public synchronized void incomingMessage(SipMessage message, TransportInfo messageTI) throws SipException {
        if (message instanceof SipRequest) {
            Log.e("Transaction", "ClientTransaction: incoming request is ignored !\nThe Request:" + message.toString());
            return;
        }
        SipResponse response = (SipResponse) message;
        int statusCode = response.getStatusCode();
        // 1. ----------- process --------------------------------
        wasResponse = true;

        // ---- 1.1 temporary response --------------------

        if (statusCode >= 100 && statusCode < 200) {
            // Only the first provisional response moves the state to PROCEEDING and restarts the
            // timeout from its arrival. Later 1xx responses only reach the callback.
            if (state.ordinal() <= TransactionState.TRYING.ordinal()) {
                setState(TransactionState.PROCEEDING, ClientSubstate.RECEIVE_1xx);
                // Prohibit next retransmittions
                setTransmissionIntervalToMax();
                //  lunch new time job for timeout of final response.

                startTimeoutJob(responseTimeoutAfterProvisionalResponseInterval);
                // An ordered CANCEL goes out on the first provisional response, while this
                // object's lock is held.
                if (cancelState == CancelState.CANCEL_WILL_BE_SEND) {
                    createCancelTransaction();
                }
            } // has PROCEEDING

            if (Log.isLoggable("Transaction", Log.DEBUG)) {
                Log.d("Transaction", toString(false) + " got provisional response: " + response.toShortString(true));
            }
            // A provisional response that arrives after a final one is logged but not reported.
            if (state.ordinal() < TransactionState.COMPLETED.ordinal()) {
                callbacks.response(this, response, messageTI);
            } // else state hasn't changed
        }
        // ---- 1.2 final response --------------------

        else { // final
            boolean isFirstFinalResponse;
            if (state.ordinal() < TransactionState.COMPLETED.ordinal()) {
                isFirstFinalResponse = true;
            } else {    // has FINAL
                isFirstFinalResponse = false;
            }
            if (isFirstFinalResponse) {
                //  set State
                ClientSubstate newSubstate;
                if (statusCode < 300) {
                    newSubstate = ClientSubstate.RECEIVE_OK;
                } else if (statusCode == 401 || statusCode == 407) {
                    newSubstate = ClientSubstate.RECEIVE_407;
                } else {
                    newSubstate = ClientSubstate.RECEIVE_NON_OK;
                }
                setState(TransactionState.COMPLETED, newSubstate);
            } // has FINAL

            // stop retransmits and timeout
            stopTimeoutJob();
            stopTransmissionJob();

            // --- Here we save all received final responses with different To-tags

            String respToTag = response.getTo().getTag();
            SavedResponse sr = getSavedResponse(respToTag);

            // Each distinct To-tag is saved once, and a null tag is a key of its own. The callback
            // sees only the first final response overall; later final responses with a new To-tag
            // are saved but not reported.
            if (sr == null) {
                responsesTable.add(new SavedResponse(respToTag, response));
                if (Log.isLoggable("Transaction", Log.DEBUG)) {
                    Log.d("Transaction", toString() + "(callback) final response:\n" + response.toString());
                }
                //  final response
                if (isFirstFinalResponse) {
                    callbacks.response(this, response, messageTI);
                }
            } else {
                if (Log.isLoggable("Transaction", Log.DEBUG)) {
                    Log.d("Transaction", toString() + "(callback already called) final response:\n" + response.toString());
                }
            }
            if (isFirstFinalResponse) {
                stopTimeInterval();
                // Over an unreliable transport the transaction stays COMPLETED for
                // liveAfterCompletedInterval to absorb retransmitted finals. Over a reliable one
                // it ends at once.
                if (initialRequestTI.isNotReliable()) {
                    startRemoveTransactionJob(liveAfterCompletedInterval);
                } else {
                    setState(TransactionState.TERMINATED, null);
                    TransactionManager.removeTransaction(this);
                }
            } else {
                // Every final response after the first is counted, whether its To-tag is new or
                // not.
                receiveRetransmissions++;
            }
        } // final response
    }


    /**
     * This method can be invoked in the case of receiving transport error or
     * 2-nd error from transport error on the repeated send of request
     */
    @Override
    public void transportError(Throwable errorDescription) {
        setState(TransactionState.TERMINATED, ClientSubstate.TRANSPORT_ERROR);
        // The transaction leaves the table before any restart, because
        // startInitialRequestTransmission adds it again and throws if an entry with the same id is
        // found.
        TransactionManager.removeTransaction(this);

        // Another address is tried only while no response has come. The search starts from the
        // index used on the first try, so the rotation has a fixed reference point.
        if (!wasResponse && initialRequestTI.searchRoundUsableRemoteAddress(startRemoteAddressIndex)) {
            if (Log.isLoggable("Transaction", Log.DEBUG)) {
                Log.d("Transaction", toString(false) + "Rebuild transaction with next remote address:" + initialRequestTI);
            }
            // throw out all changes, done after sent.
            resetState();
            try {
                startInitialRequestTransmission();
            }
            catch (Throwable e) {
                Log.e("Transaction", "Can't switch to next remote address", e);
                // The error passed on is the one from the failed restart, not the original
                // transport error.
                callbacks.transportError(this, e);
            }

        } else {
            Log.e("Transaction", toString(false) + " transport error");
            callbacks.transportError(this, errorDescription);
        }
    }

    /**
     * These methods are invoked by timer manager thread.
     * Should be called from synchronized block.
     * State timout:<br>
     * TRYING -> TERMINATED
     * PROCEEDING -> TERMINATED
     */
    @Override
    void timeoutCallback() {

        // A timeout in COMPLETED or TERMINATED falls through both branches and does nothing.
        if (state.ordinal() <= TransactionState.TRYING.ordinal()) {
            setState(TransactionState.TERMINATED, ClientSubstate.RESPONSE_TIMEOUT);
            // The transaction leaves the table before any restart, because
            // startInitialRequestTransmission adds it again and throws if an entry with the same
            // id is found.
            TransactionManager.removeTransaction(this);

            if (!wasResponse && initialRequestTI.searchRoundUsableRemoteAddress(startRemoteAddressIndex)) {
                if (Log.isLoggable("Transaction", Log.DEBUG)) {
                    Log.d("Transaction", toString(false) + " - Rebuild transaction with next remote address: " + initialRequestTI);
                }
                // throw out all changes, done after sending.
                resetState();
                try {
                    startInitialRequestTransmission();
                }
                catch (Throwable e) {
                    Log.e("Transaction", "Can't switch to next remote address", e);
                    callbacks.responseTimeout(this);
                }

            } else {
                if (Log.isLoggable("Transaction", Log.WARN)) {
                    Log.w("Transaction", toString(false) + " response timeout");
                }

                callbacks.responseTimeout(this);
            }
        } else if (state == TransactionState.PROCEEDING) {

            // When transaction make a transition to a PROCEEDING state,
            // a response timeout job is launching again for some additional interval.
            // If final response was not received until this timeout,
            // this is proceeding timeout.
            if (!wasProceedingTimeout) {
                if (Log.isLoggable("Transaction", Log.WARN)) {
                    Log.w("Transaction", toString(false) + " - Proceeding timeout callback");
                }
                callbacks.proceedingTimeout(this);
                wasProceedingTimeout = true;

                // With the defaults, the proceeding timeout fires 50000 ms after the first 1xx. If
                // a CANCEL was sent, the transaction ends 15000 ms later, 65000 ms after that 1xx.
                // Setting liveAfterProceedingTimeout to 0 or below removes the extra wait.
                if (cancelState == CancelState.CANCEL_HAS_SENT &&
                        liveAfterProceedingTimeout > 0) {
                    if (Log.isLoggable("Transaction", Log.DEBUG)) {
                        Log.d("Transaction", toString(false) + "wait in proceeding state additional " +
                                liveAfterProceedingTimeout + "ms");
                    }
                    // wait additional time again - just in case...
                    startTimeoutJob(liveAfterProceedingTimeout);
                } else {
                    if (Log.isLoggable("Transaction", Log.DEBUG)) {
                        Log.d("Transaction", toString(false) + "CANCEL was not send - terminated immediately ");
                    }
                    setState(TransactionState.TERMINATED, ClientSubstate.PROCEEDING_TIMEOUT);
                    TransactionManager.removeTransaction(this);
                }
            } else {
                if (Log.isLoggable("Transaction", Log.DEBUG)) {
                    Log.d("Transaction", toString(false) + "terminated after prolonged proceeding");
                }
                setState(TransactionState.TERMINATED, ClientSubstate.PROCEEDING_TIMEOUT);
                TransactionManager.removeTransaction(this);
            }
        }
    }


    /**
     * This static Factory Method returns the ClientTransaction object with some specified parameters.
     * An INVITE request gets a ClientInviteTransaction.
     * The client transaction shall have unique transaction id, that is composed from
     * the top Via branch and whether the request is a CANCEL.
     *
     * @param request        SipRequest
     * @param initialTIArg   TransportInfo
     * @param callbacksArg   ClientTransactionCallbacks - notifications interface, send on state event.
     * @param startArg       boolean - start sending immediately
     * @param userDataArg  - Object or null.
     * @return ClientTransaction
     * @throws SipException - if some transaction with the same transaction id is exists.
     * @throws IllegalArgumentException for an ACK request.
     */

    public static ClientTransaction create(SipRequest request, TransportInfo initialTIArg, ClientTransactionCallbacks callbacksArg, boolean startArg, Object userDataArg) throws SipException {
        String meth = request.getMethod();
        // ACK is rejected before any check or construction.
        if (meth.equals("ACK")) {
            throw new IllegalArgumentException("Can't create client transaction for method ACK");
        }
        // Check usability of the addresses.
        initialTIArg.checkCurrentRemoteAddress();

        ClientTransaction ct;
        if (meth.equals("INVITE")) {
            ct = new ClientInviteTransaction(request, initialTIArg, callbacksArg);
        } else {
            ct = new ClientTransaction(request, initialTIArg, callbacksArg);
        }
        ct.setUserData(userDataArg);
        // The index is recorded before starting, since transport errors and timeouts rotate
        // addresses relative to it.
        ct.startRemoteAddressIndex = initialTIArg.getCurrentRemoteAddressIndex();
        if (startArg) {
            ct.startInitialRequestTransmission();
        }
        return ct;
    }

    /**
     * @param toTag To-tag, may be null
     * @return SavedResponse, with the given toTag or null
     */
    SavedResponse getSavedResponse(String toTag) {
        // Linear scan, since the table holds one entry per To-tag.
        int n = responsesTable.size();
        for (int i = 0; i < n; i++) {
            SavedResponse sr = (SavedResponse) responsesTable.get(i);
            if (toTag != null ? toTag.equals(sr.toTag) : sr.toTag == null) {
                return sr;
            }
        }
        return null;
    }

    /**
     * @param toTag To-tag, may be null
     * @return SipResponse if response was recieved for the given toTag or null
     */

    public SipResponse getFinalResponse(String toTag) {
        SavedResponse sr = getSavedResponse(toTag);
        return (sr != null) ? sr.finalResponse : null;
    }

    public SipResponse[] getFinalResponses() {
        // A new array on every call, in the order tags were first seen. It is empty before any
        // final response.
        SipResponse[] result = new SipResponse[responsesTable.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ((SavedResponse) responsesTable.get(i)).finalResponse;
        }
        return result;
    }


    /**
     * This method sends CANCEL request for this transaction.
     * Before a provisional response the CANCEL is only ordered and is sent
     * when a provisional response comes. After a final response nothing happens.
     * If CANCEL was already ordered or sent - method returns immediate
     *
     * @throws SipException if cancel transaction can not be created.
     */

    public synchronized void sendCancel()
            throws SipException {
        // Once a CANCEL is ordered or sent, repeated calls are ignored.
        if (cancelState == CancelState.CANCEL_HAS_NOT_ORDERED) {

            // Before any provisional response the CANCEL is only ordered. From COMPLETED on,
            // nothing changes, so cancelState stays CANCEL_HAS_NOT_ORDERED.
            if (state.ordinal() < TransactionState.PROCEEDING.ordinal()) {
                cancelState = CancelState.CANCEL_WILL_BE_SEND;
            } else if (state.ordinal() < TransactionState.COMPLETED.ordinal()) {
                createCancelTransaction();
            }
        }   // cancelState == CANCEL_HAS_NOT_ORDERED
    }

    /**
     * @throws com.oblezo.sip.stack.SipException
     *          if the CANCEL can't be built or its transaction can't be created
     */

    protected void createCancelTransaction() throws SipException {
        // The flag is set before the CANCEL is built, so a second call, such as from a later
        // provisional response, never creates a second CANCEL. If building or creating throws, the
        // flag stays CANCEL_HAS_SENT, and timeoutCallback then grants the extra proceeding wait
        // anyway.
        cancelState = CancelState.CANCEL_HAS_SENT;

        SipRequest cancelRequest = SipUtil.buildCancel(initialRequest, initialRequestTI.isStream());
        if (SipCryptography.hasEncrypted(initialRequest)) {
            SipCryptography.setEncrypted(cancelRequest);
        }

        // It is necessary to clone of the TransportInfo object, because
        // initialRequestTI can be changed if transport retransmit selects
        TransportInfo cancelTI = (TransportInfo) initialRequestTI.clone();
        // now all are ready for creation new client transaction
        ClientTransaction.create(cancelRequest, cancelTI, cancelClientCallbacks, true, null);
    }

    // ---------------------------------------------------------------

    /**
     * @return boolean, true, if the remote address currently used is the one
     *         used in the first try.
     */
    public boolean isFirstAddressTry() {
        return startRemoteAddressIndex == initialRequestTI.getCurrentRemoteAddressIndex();
    }

    // ---------------------------------------------------------------

    /**
     * Callbacks of the CANCEL client transactions: they only log events.
     */

    static class CancelClientTransactionCallbacks implements ClientTransactionCallbacks {
        @Override
        public void responseTimeout(ClientTransaction t) {
            if (Log.isLoggable("Transaction", Log.INFO)) {
                Log.i("Transaction", "CancelClientTransactionCallbacks: response timeout" + t);
            }
        }

        @Override
        public void proceedingTimeout(ClientTransaction t) {
            if (Log.isLoggable("Transaction", Log.INFO)) {
                Log.i("Transaction", "CancelClientTransactionCallbacks: proceeding timeout" + t);
            }
        }

        @Override
        public void transportError(ClientTransaction t, Throwable ex) {
            Log.e("Transaction", "CancelClientTransactionCallbacks: transport error: " + ex + " " + t);
        }

        @Override
        public void response(ClientTransaction ct, SipResponse res, TransportInfo ti) {
            if (Log.isLoggable("Transaction", Log.DEBUG)) {
                Log.d("Transaction", "CancelClientTransactionCallbacks: " + ct + " " + res);
            }
        }

        @Override
        public boolean preSend(ClientTransaction transactionArg, SipRequest requestArg, TransportInfo ti) {
            // Always true, so a CANCEL is always sent.
            return true;
        }

    }

}
