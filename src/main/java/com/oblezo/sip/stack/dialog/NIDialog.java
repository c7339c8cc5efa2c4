/*
 * Keeps the state of a SIP dialog opened by a non-INVITE request such as SUBSCRIBE or NOTIFY, on
 * either the client side (from an outgoing request) or the server side (from an incoming request's
 * server transaction). A client dialog must be CREATED when startClientDialog moves it to OPENING,
 * and a 2xx response makes it OPEN; a server dialog starts in OPENING and becomes OPEN when it
 * sends a 2xx. At that point the route set and full dialog id are fixed, and the dialog is added
 * to DialogManager when table use is enabled. Within the dialog, fillClientTransactionRequest
 * stamps outgoing requests with tags, CSeq, Call-ID, request URI and routes, while incomingMessage
 * accepts requests, tracks the remote CSeq and refreshes the remote target. The dialog is the
 * callback of its client transactions and its initial server transaction, so responses, timeouts
 * and transport errors return here before being passed to NIDialogCallbacks, and every ending path
 * runs through doClose.
 */
package com.oblezo.sip.stack.dialog;

import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.CSeq;
import com.oblezo.sip.stack.message.Contact;
import com.oblezo.sip.stack.message.Expires;
import com.oblezo.sip.stack.message.From;
import com.oblezo.sip.stack.message.NameAddress;
import com.oblezo.sip.stack.message.RecordRoute;
import com.oblezo.sip.stack.message.Route;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.SipURL;
import com.oblezo.sip.stack.message.SubscriptionState;
import com.oblezo.sip.stack.message.To;
import com.oblezo.sip.stack.transaction.ClientTransaction;
import com.oblezo.sip.stack.transaction.ClientTransactionCallbacks;
import com.oblezo.sip.stack.transaction.ServerTransaction;
import com.oblezo.sip.stack.transaction.ServerTransactionCallbacks;
import com.oblezo.sip.stack.transaction.Transaction;
import com.oblezo.sip.stack.transaction.TransactionManager;
import com.oblezo.sip.stack.transport.ListenPoint;
import com.oblezo.sip.stack.transport.Transport;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;
import com.oblezo.sip.stack.util.SipCryptography;
import com.oblezo.sip.stack.util.SipTimer;
import com.oblezo.sip.stack.util.SipUtil;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Map;

/**
 * Serializable, so a dialog can be saved; the transient callback fields are not kept, and restart
 * re-attaches this dialog to its initial transaction and re-arms the timer.
 */
public class NIDialog extends AbstractDialog implements ClientTransactionCallbacks, ServerTransactionCallbacks,
        Serializable {
    private static final String TAG = "NIDialog";
    /** CSeq used when neither the dialog nor the request has one */
    private static int DEFAULT_LOCAL_CSEQ = 100;

    /**
     * Methods, as named in a message's CSeq, whose Contact replaces the remote target; messages of
     * any other method leave the target as it is.
     */
    private static HashSet<String> targetRefresh = new HashSet<String>();

    static {
        targetRefresh.add("SUBSCRIBE");
        targetRefresh.add("NOTIFY");
    }

    /** the transaction that opened the dialog */
    Transaction initialTransaction;
    /** call-back to receive events */
    transient NIDialogCallbacks callbacks;
    /** true if this dialog was first opened as client */
    boolean isOpenAsClient;
    /** RFC3261 firewall outbound-proxy. */
    TransportInfo outboundProxy;
    /**
     * Optional hook asked before each client transaction sends; it is set automatically when the
     * dialog callbacks also implement NIDialogPreSendCallback.
     */
    transient NIDialogPreSendCallback preSendCallback;
    /**
     * Pending expiry timer, at most one at a time: startTimeoutJob replaces it, stopTimeoutJob
     * clears it, and restart re-inserts it with the time that remains.
     */
    DialogTimeoutJob timeoutJob;

    /** if true the remote target is not refreshed by within-dialog messages */
    boolean remoteTargetRefreshDisabled = false;
    /** if enabled stack add dialog to DialogTable */
    boolean workWithDialogTableEnabled = true;

    /**
     * Sequence number of the last accepted incoming request; -1 means none has been seen yet,
     * which turns off the gap check in incomingMessage.
     */
    long remoteCSeq = -1;
    /**
     * Sequence number of the last request this side sent; -1 means unset, and
     * fillClientTransactionRequest then takes the value from the request or the default of 100.
     */
    long localCSeq = -1;
    /**
     * Used to rebuild the To header (remote) and From header (local) of requests within the
     * dialog; tags are added from dialogId.
     */
    NameAddress remoteNA = null;
    Map<String, String> remoteParams = null;
    NameAddress localNA = null;
    Map<String, String> localParams = null;
    /**
     * Route set as placed on outgoing requests, with routeSet[0] as the first hop; null means
     * requests go straight to the remote target.
     */
    Route[] routeSet = null;
    /**
     * Where requests within the dialog are addressed: for a client it is set from the request URI,
     * for a server from Contact or From, and it is replaced by Contact on target-refresh messages.
     */
    SipURL remoteTarget = null;
    /**
     * Contact put on outgoing messages; when null, addLocalContact builds one from a listen point.
     */
    Contact localTarget = null;

    /** dialog local outbound listen point */
    ListenPoint[] listenPoints = new ListenPoint[Transport.values().length];

    /**
     * Empty on purpose: dialogs are built with createDialog and then filled by fillClientDialog or
     * fillServerDialog.
     */
    protected NIDialog() {

    }

    // **************************** info methods **************************

    public boolean isOpenAsServer() {
        return !isOpenAsClient;
    }

    public boolean isOpenAsClient() {
        return isOpenAsClient;
    }

    /**
     * Get DialogId opening message dialogId. Note - remoteTag for server Dialog
     * = null.
     * 
     * @return DialogId
     */
    private DialogId getOpeningDialogId() {
        DialogId id = null;
        try {
            Transaction trn = initialTransaction;
            // Built from the initial request; any failure yields null, so toString still works.
            id = (trn == null) ? null : new DialogId(trn.getInitialRequest(), isOpenAsServer());
        } catch (Throwable e) {
            // no opening dialog id available
        }
        return id;
    }

    public TransportInfo getOutboundProxy() {
        return outboundProxy;
    }

    public void setOutboundProxy(TransportInfo ti) {
        outboundProxy = ti;
    }

    public Map<String, String> getRemoteParams() {
        return remoteParams;
    }

    public Map<String, String> getLocalParams() {
        return localParams;
    }

    public void setRemoteParams(Map<String, String> params) {
        remoteParams = params;
        // The map is stored as given, and its tag entry is removed from that same map, so the
        // caller's map changes too.
        if (remoteParams != null) remoteParams.remove("tag");
    }

    public void setLocalParams(Map<String, String> params) {
        localParams = params;
        // As with the remote params, the caller's map itself loses its tag entry.
        if (localParams != null) localParams.remove("tag");
    }

    /**
     * Get information about dialog.
     */
    @Override
    public String toString() {
        return toString(false);
    }

    public String toString(boolean full) {
        StringBuffer sb = new StringBuffer();
        // The label is the same for each side whatever the request method; until the full id is
        // known, the id shown falls back to one made from the initial request.
        sb.append(isOpenAsClient() ? "SubscribeClient dialog: " : "SubscribeServer dialog: ");
        sb.append(dialogId != null ? dialogId : getOpeningDialogId());
        // A '*' after the state means isIdsEmpty() is false; switchStateReason is inherited from
        // the base class.
        sb.append(" [").append(getState().name()).append(isIdsEmpty() ? ' ' : '*').append(' ').append(
                switchStateReason).append("]");
        // The full form adds every listen point slot, null ones included, and the remote target.
        if (full) {
            sb.append(" lps=[");
            for (ListenPoint lp : listenPoints)
                sb.append(lp).append(" ");
            sb.append("]");
            sb.append(" remote target=").append(remoteTarget);
        }
        return sb.toString();
    }

    private static boolean isTargetRefresh(String method) {
        return targetRefresh.contains(method);
    }

    /**
     * Dialog is terminated if receive statusCode>=300 (RFC3265 3.2)
     * 
     * @param code
     * @return
     */
    private static boolean isTerminatedCode(int code) {
        // Example: 302 or 404 terminate the dialog, 180 and 200 do not.
        return code >= 300;
    }

    private static boolean isTerminatedRequest(SipRequest request) {
        String method = request.getMethod();
        // Only SUBSCRIBE and NOTIFY can end the dialog by request; any other method, such as INFO,
        // gives false.
        return (method.equals("SUBSCRIBE")) ? isTerminatedSubscribe(request) : (method.equals("NOTIFY")) ? isTerminatedNotify(request)
                : false;
    }

    private static int getExpires(SipRequest subscribe) {
        try {
            Expires expires = subscribe.getExpires();
            // A missing Expires header counts as 3600 seconds; a failure while reading it is
            // logged and counts as 60, which is not 0 and so never ends the dialog.
            return (expires == null) ? 3600 : (int) expires.getExpires();
        } catch (Throwable e) {
            Log.e(TAG, "getExpires exception", e);
            return 60;
        }
    }

    private static boolean isTerminatedSubscribe(SipRequest subscribe) {
        // Expires: 0 is the unsubscribe; a missing header gives 3600 and so never ends the dialog.
        return getExpires(subscribe) == 0;
    }

    private static boolean isTerminatedNotify(SipRequest notify) {
        try {
            SubscriptionState ss = notify.getSubscriptionState();
            // A NOTIFY without Subscription-State keeps the dialog open, while an error reading
            // the header ends it by returning true.
            if (ss == null) {
                Log.w(TAG, "NOTIFY without Subscription-State");
                return false;
            }
            // The value is matched case-insensitively, so "Terminated" also ends the dialog.
            return ss.getValue().equalsIgnoreCase("terminated");
        } catch (Throwable e) {
            Log.e(TAG, "isTerminatedNotify", e);
            return true;
        }
    }

    /**
     * If true, incoming requests and responses do not update the remote target.
     * 
     * @return
     */
    public boolean getRemoteTargetRefreshDisabled() {
        return remoteTargetRefreshDisabled;
    }

    public void setRemoteTargetRefreshDisabled(boolean set) {
        remoteTargetRefreshDisabled = set;
    }

    /**
     * Every NIDialog add in DialogTable by receiving message: get for set "false"
     * 
     * @return
     */
    public boolean getWorkWithDialogTableEnabled() {
        return workWithDialogTableEnabled;
    }

    public void setWorkWithDialogTableEnabled(boolean set) {
        workWithDialogTableEnabled = set;
    }

    // ****************** ClientTransactionCallbacks *******************

    /**
     * If ClientTransaction response timeout occurs doClose
     * (DialogSubstate.RESPONSE_TIMEOUT).
     * 
     * @param ct
     */
    public void responseTimeout(ClientTransaction ct) {
        // Listeners hear of the timeout only while the dialog is OPENING or OPEN; doClose runs in
        // any state and does nothing if the dialog is already TERMINATED.
        if (state == DialogState.OPENING || state == DialogState.OPEN) {
            callbacks.responseTimeout(this, ct);
        }
        doClose(DialogSubstate.RESPONSE_TIMEOUT);
    }

    /**
     * Calling response timeout.
     * 
     * @param ct
     */
    public void proceedingTimeout(ClientTransaction ct) {
        // A timeout while proceeding is handled exactly like a response timeout, close included.
        responseTimeout(ct);
    }

    /**
     * If ClientTransaction is terminated by transportError, NIDialog
     * expired. doClose(DialogSubstate.TRANSPORT_ERROR).
     * 
     * @param ct
     */
    public void transportError(ClientTransaction ct, Throwable error) {
        if (state == DialogState.OPENING || state == DialogState.OPEN) {
            callbacks.transportError(this, ct);
        }
        doClose(DialogSubstate.TRANSPORT_ERROR);
    }

    /**
     * Handles a final response: opens the dialog on 2xx in OPENING state and
     * closes it with DialogSubstate.RECEIVE_NON_OK on a terminating response.
     * 
     * @param ct
     */
    public void response(ClientTransaction ct, SipResponse response, TransportInfo ti) {
        // Provisional responses neither change state nor reach the callbacks.
        if (response.isStatusCode1xx()) return;
        boolean closeFlag = false;
        if (state == DialogState.OPENING) {
            if (response.isStatusCode2xx()) {
                // Only a 2xx in OPENING opens a client dialog; the state changes to OPEN before
                // the remote target, route set and id are filled in.
                setState(DialogState.OPEN, DialogSubstate.RECEIVE_OK);
                // Unlike in OPEN, this runs even when remoteTargetRefreshDisabled is set; it
                // changes the target only when the CSeq method is SUBSCRIBE or NOTIFY and the
                // response has a Contact.
                updateRemoteTarget(response);
                // set route set on receiving response 2xx
                try {
                    RecordRoute[] recordRoutes = response.getRecordRoutes();
                    // No Record-Route means no route set, so later requests go directly to the
                    // remote target.
                    if (recordRoutes.length == 0)
                        routeSet = null;
                    else
                        routeSet = SipUtil.createRoutes(recordRoutes, false);
                    // put to dialog table the completed dialogId (with rTag)
                    dialogId = new DialogId(response, true);
                    // The id made from the 2xx includes the remote tag. A SipException anywhere in
                    // this block is only logged, and the dialog stays OPEN.
                    if (workWithDialogTableEnabled) DialogManager.addDialog(this, dialogId);
                } catch (SipException e) {
                    Log.e(TAG, "setClientDialogEnv", e);
                }

            } else {
                if (Log.isLoggable(TAG, Log.DEBUG))
                    Log.d(TAG, "dialog terminated incoming initial response:" + response.getStatusCode());
                // Any non-2xx final response to the initial request, such as 302 or 481, ends the
                // dialog after the listeners have seen it.
                closeFlag = true;
            }
        } else if (state == DialogState.OPEN) {
            if (response.isStatusCode2xx()) {
                // In OPEN, a 2xx refreshes the target only for SUBSCRIBE or NOTIFY responses and
                // never closes the dialog.
                if (!remoteTargetRefreshDisabled) updateRemoteTarget(response);
            } else if (isTerminatedCode(response.getStatusCode())) {
                if (Log.isLoggable(TAG, Log.DEBUG))
                    Log.d(TAG, "dialog terminated incoming response:" + response.getStatusCode());
                closeFlag = true;
            }
        } else {
            // In any other state the response is dropped without reaching the callbacks.
            Log.d(TAG, "response " + response.toShortString(false) + " ignored in state " + state);
            return;
        }
        // Listeners see the response before doClose, so during this call a closing dialog is still
        // OPENING or OPEN.
        callbacks.incomingResponse(this, ct, response, ti);
        if (closeFlag) doClose(DialogSubstate.RECEIVE_NON_OK);

    }

    public boolean preSend(ClientTransaction transaction, SipRequest request, TransportInfo ti) {
        return (preSendCallback != null) ? preSendCallback.preSend(this, transaction, request, ti) : true;
    }

    // *********************** RFC3261 Update operation **************************

    private void updateRemoteTarget(SipMessage message) {
        try {
            // The method comes from CSeq, so a response counts as a refresh when it answers
            // SUBSCRIBE or NOTIFY.
            if (isTargetRefresh(message.getCSeq().getMethod())) {
                Contact contact = message.getContact(true);
                // Only the Contact's address URI becomes the target; without a Contact the target
                // stays unchanged.
                if (contact != null) setRemoteTarget(contact.getNameAddress().getAddress());
            }
        } catch (SipException e) {
            // A malformed header is logged and the old target is kept.
            Log.e(TAG, "cannot update remote target", e);
        }
    }

    // ****************** ServerTransactionCallbacks *******************

    /**
     * If ServerTransaction is terminated by transportError, NIDialog
     * expired. doClose(DialogSubstate.TRANSPORT_ERROR).
     * 
     * @param st
     */
    public void transportError(ServerTransaction st, Throwable error) {
        // This follows the same path as the client-side transport error, and doClose again ignores
        // a dialog that is already terminated.
        if (state == DialogState.OPENING || state == DialogState.OPEN) {
            callbacks.transportError(this, st);
        }
        doClose(DialogSubstate.TRANSPORT_ERROR);
    }

    public void incomingCancel(ServerTransaction transaction, SipMessage cancel, TransportInfo ti) {
        // CANCEL has no effect on this dialog; it is only logged.
        Log.w(TAG, "incoming CANCEL is ignored");
    }

    @Override
    public void clean() {
        // Cleaning only stops the expiry timer; doClose calls it directly when the dialog is not
        // kept in the dialog table.
        stopTimeoutJob();
    }

    // ********************* incoming/outcoming message
    // ***********************

    /**
     * process only request within dialog (SUBSCRIBE,NOTIFY,INFO,etc). Dialog
     * closed after receive terminated request.
     * 
     * @param sipMessage
     * @param transportInfo
     * @throws SipException
     */
    public void incomingMessage(SipMessage sipMessage, TransportInfo transportInfo) throws SipException {
        if (sipMessage.isResponse()) {
            // Responses reach the dialog through response(); one arriving here is logged and
            // dropped.
            Log.e(TAG, "NIDialog incoming within dialog response (ignored): \n" + sipMessage);
        } else {
            SipRequest request = (SipRequest) sipMessage;
            // A new server transaction is built first so TransactionManager can match it against
            // one already known for the same request.
            ServerTransaction serverTransaction = new ServerTransaction(request, transportInfo, null);
            // a retransmitted request is passed to its existing transaction
            Transaction existedTransaction = TransactionManager.addTransaction(serverTransaction);
            // A match is a retransmission: the existing transaction handles it, and the CSeq,
            // target and callbacks are skipped, so listeners see each request once.
            if (existedTransaction != null) {
                existedTransaction.incomingMessage(request, transportInfo);
                return;
            }
            long newCSeq = request.getCSeq().getSequenceNumber();

            // A gap is only warned about, never rejected. Example: with last CSeq 5, a new CSeq 7
            // logs a warning and stores 7; with remoteCSeq -1 nothing is checked.
            if (newCSeq != remoteCSeq + 1 && remoteCSeq != -1)
                Log.w(TAG, "wrong incoming message CSeq=" + newCSeq + " previous CSeq=" + remoteCSeq);
            remoteCSeq = newCSeq;
            // Requests refresh the target only for SUBSCRIBE or NOTIFY with a Contact, and never
            // when refresh is disabled.
            if (!remoteTargetRefreshDisabled) updateRemoteTarget(request);
            // Listeners get the request before a terminating one closes the dialog, so during the
            // call the state is unchanged.
            callbacks.incomingRequest(this, serverTransaction, request, transportInfo);
            if (isTerminatedRequest(request)) {
                if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "dialog terminated: incoming terminated request" + request);
                doClose(DialogSubstate.RECEIVE_END_REQUEST);
            } else if (request.getMethod().equals("SUBSCRIBE")) {
                // Each refreshing SUBSCRIBE restarts the expiry timer from its Expires value; for
                // example, Expires: 600 gives 600000 ms, and a missing header gives 3600000 ms.
                int seconds = getExpires(request);
                // 5.1.3 RFC3265:Failure of subscriber to successfully refresh
                // an active subscription SHOULD result in the destruction
                // of a dialog.
                startTimeoutJob(seconds * 1000);
            }
        }
    }

    // ***************************** state operation ***************************

    public void close() {
        // Only marks the dialog as ended locally; this call sends no request.
        doClose(DialogSubstate.CALLED_CLOSE);
    }

    /**
     * Closing NIDialog with state and substate. Called by close,
     * timeoutCallback, transport errors and terminating messages.
     * 
     * @param substate
     */
    void doClose(DialogSubstate substate) {
        // Closing happens once: later calls keep the first substate, so a timeout after a 404
        // still reads RECEIVE_NON_OK.
        if (getState() != DialogState.TERMINATED) {
            setState(DialogState.TERMINATED, substate);
            Log.d(TAG, "NIDialog terminated " + substate.name());
            // With the table in use, the dialog is removed from DialogManager; otherwise clean()
            // stops its expiry timer here.
            if (workWithDialogTableEnabled)
                DialogManager.removeDialog(this);
            else
                clean();
        }
    }

    /**
     * Starts timer for this dialog.After expiration doClose(substate=EXPIRED).
     * 
     * @param time
     */
    public void startTimeoutJob(int time) {
        // Any pending job is removed first, so each dialog has at most one armed timer; the time
        // is in milliseconds.
        stopTimeoutJob();
        timeoutJob = new DialogTimeoutJob(this);
        SipTimer.insert(timeoutJob, time);
    }

    /**
     * Resets timeoutJob (timeoutJob will not be fired).
     */
    public void stopTimeoutJob() {
        if (timeoutJob != null) {
            // Removing the job and nulling the field keeps restart from re-inserting a cancelled
            // job.
            SipTimer.remove(timeoutJob);
            timeoutJob = null;
        }
    }

    /**
     * Calls from DialogTimeoutJob after timer expiring and call
     * doClose(DialogSubstate.EXPIRED).
     */
    public void timeoutCallback() {
        Log.e(TAG, "NIDialog.timeoutCallback - dialog expired.");
        doClose(DialogSubstate.EXPIRED);
    }

    /**
     * Not used now.
     */
    public void transportError(Throwable errorExplanation) {
        Log.e(TAG, "NIDialog.transportError entry - currently did not used.");
    }

    // ***************************** Get/Set operation *************************

    public ListenPoint[] getListenPoints() {
        return listenPoints;
    }

    public void setListenPoints(ListenPoint[] listenPoints) {
        // Only non-null entries are copied, so slots that are null in the given array keep their
        // old listen points; the array itself must not be null.
        for (int ix = 0; ix < listenPoints.length; ix++)
            if (listenPoints[ix] != null) setListenPoint(listenPoints[ix]);
    }

    /** set one listenPoint in listenPoints [] */
    public void setListenPoint(ListenPoint listenPoint) {
        // Each transport has one slot, indexed by its ordinal; a second point for the same
        // transport replaces the first.
        listenPoints[listenPoint.getTransport().ordinal()] = listenPoint;
    }

    public ListenPoint getListenPoint(Transport transport) {
        // A null result means no listen point is known for that transport.
        return listenPoints[transport.ordinal()];
    }

    public boolean hasListenPoint(Transport transport) {
        return listenPoints[transport.ordinal()] != null;
    }

    public SipURL getRemoteTarget() {
        return remoteTarget;
    }

    public void setRemoteTarget(SipURL url) {
        remoteTarget = url;
    }

    public Contact getLocalTarget() {
        return localTarget;
    }

    public void setLocalTarget(Contact contact) {
        localTarget = contact;
    }

    public Transaction getInitialTransaction() {
        return initialTransaction;
    }

    public void setInitialTransaction(Transaction transaction) {
        initialTransaction = transaction;
    }

    public void setOpenAsClient(boolean set) {
        isOpenAsClient = set;
    }

    public void setLocalCSeq(long localCSeq) {
        this.localCSeq = localCSeq;
    }

    public long getLocalCSeq() {
        return localCSeq;
    }

    public void setRemoteCSeq(long remoteCSeq) {
        this.remoteCSeq = remoteCSeq;
    }

    public long getRemoteCSeq() {
        return remoteCSeq;
    }

    public void setLocalNA(NameAddress localNA) {
        this.localNA = localNA;
    }

    public NameAddress getLocalNA() {
        return localNA;
    }

    public void setRemoteNA(NameAddress remoteNA) {
        this.remoteNA = remoteNA;
    }

    public NameAddress getRemoteNA() {
        return remoteNA;
    }

    public Route[] getRouteSet() {
        return routeSet;
    }

    public void setRouteSet(Route[] routeSet) {
        this.routeSet = routeSet;
    }

    public void setDialogId(DialogId dialogId) {
        this.dialogId = dialogId;
    }

    // *********************** creation methods **********************
    /**
     * Creates an empty dialog.
     * 
     * @return
     */
    public static NIDialog createDialog() {
        return new NIDialog();
    }

    /**
     * Filling dialog and initiate client transaction.
     * 
     * @param request
     *          Request
     * @param transportInfo
     *          TransportInfo
     * @param callbacks
     * @param userData
     * @param start
     *          boolean, start the dialog immediately
     * @throws SipException
     */
    public NIDialog fillClientDialog(SipRequest request, TransportInfo transportInfo, NIDialogCallbacks callbacks,
            Object userData, boolean start) throws SipException {
        setUserData(userData);
        // This check runs on the given transport info before any proxy swap; a SipException here
        // leaves the user data already set.
        transportInfo.checkCurrentRemoteAddress();
        // Listen points come from the original transport info even when an outbound proxy then
        // replaces it for sending.
        setListenPoints(transportInfo.getListenPoints());
        // outboundProxy affects the initial transaction only if it was set before this call.
        if (outboundProxy != null) transportInfo = outboundProxy;
        if (request.hasContact()) setLocalTarget(request.getContact(true));
        // Until a refresh, the remote target is the request URI of the initial request.
        remoteTarget = request.getRequestURL();
        // The dialog is the transaction's callback, so responses and failures for the initial
        // request come back to response(), responseTimeout() and transportError().
        initialTransaction = ClientTransaction.create(request, transportInfo, this, false, null);
        setCallbacks(callbacks);
        if (callbacks instanceof NIDialogPreSendCallback)
            setPreSendCallback((NIDialogPreSendCallback) callbacks);
        // Later requests in the dialog use this value plus one.
        localCSeq = request.getCSeq().getSequenceNumber();
        localNA = request.getFrom().getNameAddress();
        remoteNA = request.getTo().getNameAddress();
        // Once set, encrypted makes fillClientTransactionRequest mark every later request.
        if (SipCryptography.hasEncrypted(request)) encrypted = true;
        isOpenAsClient = true;
        // With start false, the caller must call startClientDialog later, while the dialog is
        // still CREATED.
        if (start) startClientDialog();
        return this;

    }

    /**
     * Create ClientDialog and ClientTransaction.Used instead of
     * constructor.
     * 
     * @param request
     * @param transportInfo
     * @param callbacks
     * @param userData
     * @param start
     * @throws SipException
     */
    public static NIDialog createClientDialog(SipRequest request, TransportInfo transportInfo,
            NIDialogCallbacks callbacks, Object userData, boolean start) throws SipException {
        NIDialog dialog = createDialog();
        return dialog.fillClientDialog(request, transportInfo, callbacks, userData, start);
    }

    /**
     * FillDialog as Server dialog, dialog will be filled (remoteTag, remote
     * target, callbacks).
     * 
     * @param serverTransaction
     * @param callbacks
     * @param userData
     * @throws SipException
     */
    public NIDialog fillServerDialog(ServerTransaction serverTransaction, NIDialogCallbacks callbacks, Object userData)
            throws SipException {
        initialTransaction = serverTransaction;
        setListenPoints(serverTransaction.getInitialRequestTI().getListenPoints());
        isOpenAsClient = false;
        setUserData(userData);
        setCallbacks(callbacks);
        if (callbacks instanceof NIDialogPreSendCallback)
            setPreSendCallback((NIDialogPreSendCallback) callbacks);
        // From here on, the server transaction reports transport errors to this dialog.
        serverTransaction.setCallbacks(this);
        SipRequest request = serverTransaction.getInitialRequest();
        if (SipCryptography.hasEncrypted(request)) encrypted = true;
        // The initial request's CSeq is the base for the gap check on later incoming requests.
        remoteCSeq = request.getCSeq().getSequenceNumber();
        // The sides are swapped compared with a client: the peer is in From and this side is in
        // To.
        remoteNA = request.getFrom().getNameAddress();
        localNA = request.getTo().getNameAddress();
        TransportInfo transportInfo = serverTransaction.getInitialRequestTI();
        Transport transport = transportInfo.getCurrentTransport();
        ListenPoint listenPoint = transportInfo.getListenPoint(transport);
        // The dialog needs a listen point for the transport the request arrived on; without one it
        // throws before any target or id is set.
        if (listenPoint == null)
            throw new SipException("fillServerDialog: " + transport.name() + " listenPoint isn't set in server transaction ");
        Contact contact = request.getContact(true);
        // Contact sets the target only when the request's CSeq method is SUBSCRIBE or NOTIFY; for
        // other methods with a Contact, the target stays null.
        if (contact != null) {
            updateRemoteTarget(request);
        } else {
            Log.w(TAG, "incoming request don't have Contact ! (used header From)" + request);
            // Without a Contact, the From URI is used as the target instead.
            setRemoteTarget(request.getFrom().getNameAddress().getAddress());
        }
        // This id is replaced in sendResponseInOpeningState by one made from the 2xx that carries
        // the To tag.
        dialogId = new DialogId(request, true, false); // local tag = null
        // A server dialog skips CREATED and is not put in the dialog table until it sends a 2xx.
        setState(DialogState.OPENING, DialogSubstate.INIT);
        return this;
    }

    /**
     * Create ServerDialog for a server transaction. Used instead of
     * constructor.
     * 
     * @param serverTransaction
     * @param callbacks
     * @param userData
     * @throws SipException
     */
    public static NIDialog createServerDialog(ServerTransaction serverTransaction, NIDialogCallbacks callbacks,
            Object userData) throws SipException {
        NIDialog dialog = createDialog();
        return dialog.fillServerDialog(serverTransaction, callbacks, userData);
    }

    public void setCallbacks(NIDialogCallbacks callbacks) {
        // The instanceof test fails only for null, so passing null keeps the previous callbacks.
        if (callbacks instanceof NIDialogCallbacks) this.callbacks = callbacks;
    }

    public void setPreSendCallback(NIDialogPreSendCallback callback) {
        preSendCallback = callback;
    }

    public void setDialogStateChangedCallback(DialogStateChangedCallback dscc) {
        this.dialogStateChangedCallback = dscc;
    }

    /**
     * Creates a client transaction for a request within this dialog.
     * 
     * @param request
     * @param startSend - false: just create transaction
     * @param userData
     * @return
     * @throws SipException
     */
    public ClientTransaction createClientTransaction(SipRequest request, boolean startSend, Object userData)
            throws SipException {
        TransportInfo ti = fillClientTransactionRequest(request);
        // The transaction reports back to this dialog; userData is attached to the transaction,
        // not to the dialog.
        ClientTransaction ct = ClientTransaction.create(request, ti, this, false, userData);
        // With startSend false, the caller must later call startClientTransaction, which also runs
        // the subscription-end check and sets the timer.
        if (startSend) startClientTransaction(ct);
        return ct;
    }

    public void startClientTransaction(ClientTransaction ct) throws SipException {
        // Sending starts before the end check, so an unsubscribe still goes out and the dialog
        // closes at once; its response is later ignored by response() because the state is
        // TERMINATED.
        ct.startInitialRequestTransmission();
        SipRequest request = ct.getInitialRequest();
        if (isTerminatedRequest(request)) {
            if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "dialog terminated: outgoing terminated request" + request);
            doClose(DialogSubstate.SEND_END_REQUEST);
        } else if (request.getMethod().equals("SUBSCRIBE")) {
            int seconds = getExpires(request);
            // An outgoing SUBSCRIBE arms the local expiry timer; for example, Expires: 1800 gives
            // 1800000 ms.
            startTimeoutJob(seconds * 1000);
        }
    }

    /**
     * Moves a created client dialog to OPENING and starts its initial
     * client transaction.
     * 
     * @throws SipException
     */
    public void startClientDialog() throws SipException {
        // All three checks run before any state change, so a failed call leaves the dialog as it
        // was.
        if (state != DialogState.CREATED) throw new SipException("Illegal dialog state:" + getState().name()
                + " for startClientDialog()");
        if (initialTransaction == null) throw new SipException("initial client transaction is null");
        if (!isOpenAsClient)
            throw new SipException("called startClientDialog for server dialog");
        // OPENING is set before sending so that response(), which ignores other states, handles
        // the reply.
        setState(DialogState.OPENING, DialogSubstate.INIT);
        startClientTransaction((ClientTransaction) initialTransaction);
    }

    // ********************** fill request ***************************

    /**
     * Fills dialog headers, CSeq, request URI and routes of a request within
     * this dialog.
     * 
     * @param request
     * @return transport info to send the request with
     * @throws SipException
     */
    public TransportInfo fillClientTransactionRequest(SipRequest request) throws SipException {
        String method = request.getMethod();
        if (method == null)
            throw new SipException("Please set method for the request");
        // Requests may be sent while OPENING, before the first 2xx.
        if (state != DialogState.OPEN && state != DialogState.OPENING)
            throw new SipException("Can't fill client transaction request within dialog in state:" + getState().name());

        request.unlock();
        // set subscribe to and from headers
        From from = new From(localNA);
        To to = new To(remoteNA);
        // Tags are copied only when present; a server dialog in OPENING, for example, has no local
        // tag yet.
        if (dialogId == null) throw new SipException("dialogId is not set");
        if (dialogId.hasLocalTag()) from.setTag(dialogId.getLocalTag());
        if (dialogId.hasRemoteTag()) to.setTag(dialogId.getRemoteTag());
        request.setFrom(from);
        request.setTo(to);
        // set CSeq
        if (localCSeq != -1)
            localCSeq = localCSeq + 1;
        else {
            CSeq cseq = request.getCSeq();
            if (cseq != null)
                localCSeq = cseq.getSequenceNumber();
            else
                localCSeq = DEFAULT_LOCAL_CSEQ;
        }
        // localCSeq was set just above: a previous value is incremented, so 100 becomes 101
        // whatever the request's own CSeq says, and an unset value takes the request's CSeq or
        // 100. One counter serves every method.
        request.setCSeq(new CSeq(localCSeq, method));
        // The Call-ID comes from the dialog id and overrides whatever the request carried.
        request.setCallId(getDialogId().getCallId());
        // set request uri
        SipURL sendTo;
        // With no route set, the request goes straight to the remote target, which must be known.
        if (routeSet == null) {
            if (remoteTarget == null)
                throw new SipException("fillClientTransactionRequest: remoteTarget is null");
            request.setRequestURL(remoteTarget);
            sendTo = remoteTarget;
        } else if (routeSet[0].getNameAddress().getAddress().hasParameter("lr")) {
            request.setRequestURL(remoteTarget);
            request.setRoutes(routeSet);
            sendTo = routeSet[0].getNameAddress().getAddress();
        } else {
            // Strict routing: the first route becomes the request URI and the next hop, the
            // remaining routes follow as Route headers, and the remote target is added as the last
            // Route.
            sendTo = SipUtil.stripRouteToRequestURL(routeSet[0]);
            request.setRequestURL(sendTo);
            request.removeRoutes();
            for (int i = 1; i < routeSet.length; i++)
                request.addHeader(routeSet[i], false);
            Route bottomRoute = new Route();
            bottomRoute.setNameAddress(new NameAddress(remoteTarget));
            request.addHeader(bottomRoute, false);
        }
        TransportInfo ti;
        if (outboundProxy == null) {
            // Without a proxy, a transport info for the next hop is fetched, given this dialog's
            // listen points, and a usable remote address is chosen; that address's transport is
            // used below for the Contact.
            ti = TransportManager.getTI(sendTo);
            ti.setListenPoints(listenPoints);
            ti.searchUsableRemoteAddress(0);
        } else
            ti = outboundProxy;
        if (!request.hasContact())
            addLocalContact(request, getListenPoint(ti.getCurrentRemoteAddress().getTransport()), true);
        if (encrypted) SipCryptography.setEncrypted(request);
        return ti;
    }

    private void addLocalContact(SipMessage message, ListenPoint listenPoint, boolean useFromToGetUserName)
            throws SipException {
        // This is checked even when localTarget is set and the listen point would not be used.
        if (listenPoint == null) throw new SipException("ListenPoint did not set");
        Contact localContact = getLocalTarget();
        // A set local target is used as is; otherwise a Contact is built from the listen point and
        // the user part of From (requests) or To (responses).
        if (localContact == null) {
            NameAddress nameAddress;
            if (useFromToGetUserName) {
                From from = message.getFrom();
                nameAddress = from.getNameAddress();
            } else {
                To to = message.getTo();
                nameAddress = to.getNameAddress();
            }
            String userName = nameAddress.getAddress().getUserName();
            localContact = TransportManager.getLocalContact(listenPoint, userName);
        }
        message.unlock();
        message.setContact(localContact);
    }

    // ************************* send response *************************

    /**
     * Sends a response to a request within the dialog (SUBSCRIBE,NOTIFY,etc).
     * 
     * @param st
     * @param response
     * @throws SipException
     */
    public void sendResponse(ServerTransaction st, SipResponse response) throws SipException {
        // In OPENING, a 2xx may turn the dialog OPEN; an OPEN dialog just sends.
        if (state == DialogState.OPENING) {
            if (Log.isLoggable(TAG, Log.DEBUG))
                Log.d(TAG, toString() + " send response " + response.getStatusCode() + " in state OPENING");
            sendResponseInOpeningState(st, response);
        } else if (state == DialogState.OPEN) {
            if (Log.isLoggable(TAG, Log.DEBUG))
                Log.d(TAG, toString() + " send response " + response.getStatusCode() + " in state OPEN");
            sendNormalResponse(st, response);
        } else {
            Log.e(TAG, toString() + " send response " + response.getStatusCode() + "- ignored, dialog in wrong state: "
                    + state.name());
            // In any other state nothing is sent and the call throws.
            throw new SipException("try to send response " + response.getStatusCode() + " wrong dialog state:"
                    + state.name());
        }
        // Sending a final response of 300 or above ends the dialog in either state, for example a
        // 403 to the initial SUBSCRIBE or a 481 to a later NOTIFY.
        if (isTerminatedCode(response.getStatusCode())) doClose(DialogSubstate.SEND_NON_OK);

    }

    private void sendResponseInOpeningState(ServerTransaction st, SipResponse response) throws SipException {
        // Only a 2xx fixes the dialog; a 1xx or an error in OPENING is sent without changing the
        // route set or id.
        if (response.isStatusCode2xx()) {
            // set server dialog route (RFC3261 12.1), set server dialog id (includes
            // to-tag)
            if (!response.getTo().hasTag()) throw new SipException("response must to have to-tag");
            SipRequest initialRequest = st.getInitialRequest();
            // set routeSet
            RecordRoute[] recordRoutes = initialRequest.getRecordRoutes();
            // The initial request's Record-Route is echoed in the response and turned into the
            // route set; without it, any route set is cleared.
            if (recordRoutes.length > 0) {
                response.unlock();
                response.setRecordRoutes(recordRoutes);
                routeSet = SipUtil.createRoutes(recordRoutes, true);
            } else {
                routeSet = null;
            }

            if (!response.hasContact()) {
                ListenPoint initialRequestListenPoint = st.getInitialRequestTI().getCurrentListenPoint();
                addLocalContact(response, initialRequestListenPoint, false);
            }
            dialogId = new DialogId(response, false);
            // The dialog table must not already hold this id; a duplicate throws before the state
            // changes and before the response is sent.
            if (workWithDialogTableEnabled && DialogManager.addDialog(this, dialogId) != null)
                throw new SipException("setServerDialogEnv: can't add dialog, it's already added:" + this);
            // OPEN is set before sending, so a failure in sendNormalResponse leaves the dialog
            // OPEN and registered.
            setState(DialogState.OPEN, DialogSubstate.SEND_OK);
        }
        sendNormalResponse(st, response);
    }

    private void sendNormalResponse(ServerTransaction st, SipResponse response) throws SipException {
        if (Log.isLoggable(TAG, Log.DEBUG))
            Log.d(TAG, st.toString() + "send normal response" + response.getStatusCode());

        // Every response, 1xx included, gets a Contact built from the listen point the initial
        // request arrived on, unless it already has one.
        if (!response.hasContact()) {
            ListenPoint initialRequestListenPoint = st.getInitialRequestTI().getCurrentListenPoint();
            addLocalContact(response, initialRequestListenPoint, false);
        }
        st.sendResponse(response);
    }

    /**
     * Restart dialog.Fill transient fields, Resume all saved jobs.
     * 
     * @throws SipException
     */
    public void restart() throws SipException {
        // Runs once per object; the inherited restarted flag makes repeat calls do nothing.
        if (!restarted) {
            TransportManager.restoreTransportInfo(outboundProxy);
            TransportManager.restoreListenPoints(listenPoints);
            // Transaction callbacks are re-attached before the transaction restarts, so its events
            // reach this dialog.
            if (initialTransaction != null) {
                if (initialTransaction.isClientTransaction()) {
                    ((ClientTransaction) initialTransaction).setCallbacks(this);
                } else {
                    ((ServerTransaction) initialTransaction).setCallbacks(this);
                }
                initialTransaction.restart();
            }
            // A job whose absolute time is 0 is not re-inserted. Example: a deadline 5000 ms ahead
            // gives a 5000 ms delay, and a deadline already passed gives 0.
            if (timeoutJob != null && timeoutJob.getAbsoluteTimeMs() != 0) {
                long delayMs = timeoutJob.getAbsoluteTimeMs() - System.currentTimeMillis();
                if (delayMs <= 0) delayMs = 0;
                SipTimer.insert(timeoutJob, delayMs);
            }
            restarted = true;
        }
    }

}
