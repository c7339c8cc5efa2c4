/*
 * Runs one SIP dialog created by an INVITE, from either side. As UAC, fillClientDialog builds the
 * initial INVITE into a ClientInviteTransaction, and sendACK acknowledges the 2xx. As UAS,
 * fillServerDialog wraps the received ServerInviteTransaction, sendResponse answers it, and the
 * incoming ACK completes it. Once the dialog exists, fillClientTransactionRequest stamps every
 * in-dialog request with the dialog's tags, CSeq, Call-ID and routing. Incoming in-dialog messages
 * enter through incomingMessage and are dispatched by method to re-INVITE, UPDATE, BYE, CANCEL,
 * PRACK and REFER/SUBSCRIBE/NOTIFY handlers, which move the dialog through
 * DialogState/DialogSubstate and report to openCallbacks, clientCallbacks or serverCallbacks.
 * Retransmission, ACK-timeout, delayed-removal and session-timer work is done by SipTimer jobs
 * kept in fields, so clean() can stop them and restart() can reschedule them after the
 * non-transient state is restored.
 */
package com.oblezo.sip.stack.dialog;

import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.SipUserAgent;
import com.oblezo.sip.stack.message.Allow;
import com.oblezo.sip.stack.message.CSeq;
import com.oblezo.sip.stack.message.Contact;
import com.oblezo.sip.stack.message.Event;
import com.oblezo.sip.stack.message.Expires;
import com.oblezo.sip.stack.message.From;
import com.oblezo.sip.stack.message.MinSE;
import com.oblezo.sip.stack.message.NameAddress;
import com.oblezo.sip.stack.message.RecordRoute;
import com.oblezo.sip.stack.message.Require;
import com.oblezo.sip.stack.message.RetryAfter;
import com.oblezo.sip.stack.message.Route;
import com.oblezo.sip.stack.message.SessionExpires;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.SipURL;
import com.oblezo.sip.stack.message.SubscriptionState;
import com.oblezo.sip.stack.message.Supported;
import com.oblezo.sip.stack.message.To;
import com.oblezo.sip.stack.message.Via;
import com.oblezo.sip.stack.message.Warning;
import com.oblezo.sip.stack.message.auth.ClientAuthenticationCallbacks;
import com.oblezo.sip.stack.transaction.ClientInviteTransaction;
import com.oblezo.sip.stack.transaction.ClientTransaction;
import com.oblezo.sip.stack.transaction.ClientTransactionCallbacks;
import com.oblezo.sip.stack.transaction.ServerInviteTransaction;
import com.oblezo.sip.stack.transaction.ServerInviteTransactionCallbacks;
import com.oblezo.sip.stack.transaction.ServerTransaction;
import com.oblezo.sip.stack.transaction.ServerTransactionCallbacks;
import com.oblezo.sip.stack.transaction.Transaction;
import com.oblezo.sip.stack.transaction.TransactionManager;
import com.oblezo.sip.stack.transaction.TransactionState;
import com.oblezo.sip.stack.transport.ListenPoint;
import com.oblezo.sip.stack.transport.TransmissionJob;
import com.oblezo.sip.stack.transport.Transport;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;
import com.oblezo.sip.stack.util.AuthPass;
import com.oblezo.sip.stack.util.PrackUtil;
import com.oblezo.sip.stack.util.ReferUtil;
import com.oblezo.sip.stack.util.SipCryptography;
import com.oblezo.sip.stack.util.SipTimer;
import com.oblezo.sip.stack.util.SipUtil;

import java.io.Serializable;
import java.util.Map;

/**
 * SIP dialog (INVITE initiated), opened either as client (UAC) or as server
 * (UAS). Handles requests and responses within the dialog, re-INVITE/UPDATE,
 * session timer, PRACK and REFER related requests, and notifies the user
 * through the dialog callbacks.
 */
public class Dialog extends AbstractDialog
    implements ServerInviteTransactionCallbacks, ClientTransactionCallbacks, Serializable {
    static final private String TAG = "Dialog";

    static final private int ABS_MIN_SESSION_TIMER = 90;

    /**
     * As a short, -1 has all 16 bits set, so isTreatment returns true for every TREATMENT_* flag.
     * Every listed method is handled by the dialog itself until removeRequestTreatment clears its
     * bit.
     */
    public static final short DEFAULT_TREATMENT = -1;

    /** treatment: incoming request INVITE - option
     * supported */
    public static final short TREATMENT_INVITE = 0x01;

    /** treatment: incoming request UPDATE - option
     * supported */
    public static final short TREATMENT_UPDATE = 0x02;

    /** treatment: incoming request ACK - option
     * supported */
    public static final short TREATMENT_ACK = 0x04;

    /** treatment: incoming BYE - option supported */
    public static final short TREATMENT_BYE = 0x08;

    /** treatment: incoming CANCEL - option supported */
    public static final short TREATMENT_CANCEL = 0x10;

    /** treatment: incoming PRACK - option supported */
    public static final short TREATMENT_PRACK = 0x20;

    /** treatment: incoming REFER, SUBSCRIBE, NOTIFY - option supported */
    public static final short TREATMENT_REFER = 0x40;


    /**
     * Callback object interface to manipulates with server instance of the
     * dialog (as UAS)
     */
    transient ServerDialogCallbacks serverCallbacks;

    /**
     * Callback object interface to manipulates with client instance of the
     * dialog (as UAC)
     */
    transient ClientDialogCallbacks clientCallbacks;

    /**
     * Callback object to manipulates with both client and server instance of
     * the dialog.
     */
    transient OpenDialogCallbacks openCallbacks;

    /** Authentication */
    transient ClientAuthenticationCallbacks clientAuthenticationCallback;

    /** remote sequence number */
    long remoteCSeq = -1;

    /** local sequence number */
    long localCSeq = -1;

    /** my address */
    NameAddress localNA = null;

    /** my params */
    Map<String, String> localParams = null;

    /** remote address */
    NameAddress remoteNA = null;

    /** remote params */
    Map<String, String> remoteParams = null;

    /** record route */
    Route[] routeSet = null;

    /** remoteTarget url */
    SipURL remoteTarget = null;

    /** localTarget url */
    Contact localTarget = null;

    /** outboundProxy transport info */
    TransportInfo outboundProxy;

    /** possibly user defined BYE */
    SipRequest userDefinedBYE = null;

    /**
     * Last local body, specially body when acting as server, that he receive
     * later in ACK.
     */
    byte[] lastLocalBody;

    /** Content type of the last local body */
    String lastLocalContentType;

    /** Last received remote body, from incoming request or response */
    byte[] lastRemoteBody;

    /** Content type of the last remote body */
    String lastRemoteContentType;

    /** Debug log of the dialog, created on first use */
    transient StringBuffer debugLog;

    /*
     * boolean client when dialog is open if this is client dialog - as client.
     */
    boolean isOpenAsClient;

    /** initial client or server transaction */
    Transaction initialTransaction;

    /** temporary used in UPDATE transactions */
    Transaction updateTransaction;

    /** temporary used in invite reInvite transactions */
    Transaction reinviteTransaction;

    /** sent ACKs, resent when a retransmitted 2xx to INVITE is received */
    ResendAckQueue resendAckQueue = new ResendAckQueue();

    /** saved listen point to start. After restarting program and restore */
    ListenPoint[] listenPoints = new ListenPoint[Transport.values().length];

    /** The status code of the response sent when the dialog is closed before it is answered */
    short closeStatusCode = 410;

    /** if true, dialog will not send BYE when close */
    boolean doNotSendBye = false;

    /** True after close() method has been called. */
    boolean closeCalled = false;

    /** flag for use or not TerminatedCallBack when close dialog */
    boolean useTerminatedCallbackWhenClose = false;

    /** If true, clean transaction after use. */
    static private boolean cleanTransactions = false;

    /** if true, session timer is supported */
    boolean supportedSessionTimer = defaultSupportedSessionTimer;

    /** recommended value for Session-Expires in INVITE */
    int preferredSE = defaultPreferredSE;

    /** recommended value for MinSE */
    int supportedMinSE = defaultSupportedMinSE;

    /** if true, will send MinSE header in INVITE */
    boolean clientUseMinSE = defaultClientUseMinSE;

    /** UAS recommended value for refresher */
    boolean serverPreferRefresherUAS = defaultServerPreferRefresherUAS;

    /** UAC recommended value for refresher */
    boolean clientUseRefresherUAC = defaultClientUseRefresherUAC;

    /** This sip agent allow UPDATE method */
    boolean allowUPDATE = defaultAllowUPDATE;

    /** This sip agent allow PRACK method */
    boolean supportedPRACK = defaultSupportedPRACK;

    /**
     * Read by responseTimeout. When the initial INVITE already got a provisional response and then
     * times out, a CANCEL is sent only if this is true.
     */
    boolean sendCancelOnResponseTimeout = defaultSendCancelOnResponseTimeout;

    /** if true, dialog will automatically send PRACK for reliable provisional responses */
    boolean autoSendPRACK = defaultAutoSendPRACK;

    /**
     * When true, the Contact of an incoming re-INVITE, of an incoming UPDATE or of a 2xx to our
     * re-INVITE no longer replaces remoteTarget. Later in-dialog requests keep going to the
     * previous target.
     */
    boolean remoteTargetRefreshDisabled = false;

    /**
     * Gates every DialogManager.addDialog/removeDialog call and every startRemoveDialogJob call in
     * this class. With false, the dialog is never put into or taken out of the dialog table by
     * this code.
     */
    boolean workWithDialogTableEnabled = true;

    /**
     * filter whether the request within receieved dialog will be processed
     * automatically or not by default processed automatically all. Use constants
     * TREATMENT_*
     */
    short requestTreatmentMask = DEFAULT_TREATMENT;

    transient ServerTransactionCallbacks notifyServerTransactionCallbacks;

    /**
     * Created lazily by sendNotify and shared by all NOTIFY transactions of the dialog. Being
     * transient, it is null after deserialization and is recreated on the next send.
     */
    transient NotifyClientTransactionCallbacks notifyClientTransactionCallbacks;

    /**
     * When null, incoming REFER and refer-event SUBSCRIBE return false from their handlers, so
     * incomingMessage passes them to openCallbacks.incomingMessage instead.
     */
    transient ServerReferCallbacks serverReferCallbacks;

    /**
     * Required by createReferClientTransaction, which throws without it. When null, an incoming
     * refer NOTIFY is not handled here and goes to openCallbacks.incomingMessage.
     */
    transient ClientReferCallbacks clientReferCallbacks;

    /**
     * Created on the first automatic PRACK in inviteProvisionalResponseInOpening and reused for
     * later ones. Its callbacks only log, so PRACK outcomes never change dialog state.
     */
    transient ClientTransactionCallbacks prackClientTransactionCallbacks;

    /**
     * Created lazily by sendUpdateRequest, or by restart when an UPDATE client transaction is
     * restored. The authentication retry in UpdateClientTransactionCallbacks reuses it for the
     * rebuilt UPDATE.
     */
    transient ClientTransactionCallbacks updateClientTransactionCallbacks;

    /**
     * Created lazily by createReferClientTransaction. sendReferUnsubscribe and the REFER
     * authentication retry pass this field as it stands.
     */
    transient ClientTransactionCallbacks referClientTransactionCallbacks;

    /** data of the reliable provisional responses (PRACK) */
    Object reliableProvRespData;

    /**
     * Callback to manipulates with reliable provisional responses, PRACK messages
     * for this dialog.
     */
    transient ServerDialogPRACKCallbacks serverPRACKCallbacks = defaultServerDialogPRACKCallbacks;

    /**
     * Callback to client pre-send action - update From/To and send ACK,reINVITE
     */
    transient ClientPreSendCallback clientPreSendCallback = defaultClientPreSendCallback;

    /** define TRANSMISSION job */
    TransmissionJob transmissionJob;

    /** the last reinvite cseq, when we send it ! */
    long lastSessionTimerReinviteCSeq;

    /** current session expires that we use */
    int curSE;

    /** current min se that we use */
    int minSE = 0;

    /** current refresher for session timer */
    boolean lastRefresher;

    /** SessionTimerJob - responsible for refreshing or terminating the session */
    SessionTimerJob sessionTimerJob;

    /**
     * If true other Ua allow UPDATE, and we will use UPDATE instead of reinvite
     * for Session Timer
     */
    boolean otherSideAllowUPDATE;

    /** CSeq of the last received (re)INVITE, used to match incoming ACK */
    long lastReceivedInviteCSeq;

    /** job that closes the dialog if ACK to our 2xx isn't received in time */
    DialogTimeoutJob timeoutJob;

    /** job that removes the dialog from the dialog table later */
    RemoveDialogJob removeDialogJob;

    /**
     * Holds the authentication state behind rebuildRequestWithAuthentication,
     * enableUpdateAuthentication and useLastAuthentications. It is not marked transient, so it
     * travels with a serialized dialog.
     */
    AuthPass authPass = new AuthPass();

    /** use saved challenges for outgoing requests. */
    static boolean useSavedChallenges = true;

    static private final long serialVersionUID = 4577491873906654194L;

    /**
     * A shared default that does nothing. Because serverPRACKCallbacks starts non-null, incoming
     * PRACKs get an automatic 200 OK, and 183 responses can go out reliably, unless
     * setServerDialogPRACKCallbacks(null) is called.
     */
    static private final ServerDialogPRACKCallbacks defaultServerDialogPRACKCallbacks = new DefaultServerDialogPRACKCallbacks();

    /**
     * Shared callbacks with empty bodies. They are attached to NOTIFY and UPDATE server
     * transactions, so CANCEL or transport errors on those transactions are dropped silently.
     */
    static private final ServerTransactionCallbacks serverTrnCallbacks = new ServerTransactionCallbacksImpl();

    /**
     * The shared default that adds a Contact to INVITE and UPDATE at send time. Dialogs whose
     * callback object implements ClientPreSendCallback replace it in fillClientDialog or
     * fillServerDialog.
     */
    static private final ClientPreSendCallback defaultClientPreSendCallback = new DefaultClientPreSendCallback();

    /**
     * The static defaults here and below are copied into the instance fields by their initializers
     * when a Dialog is constructed. Changing a default affects only dialogs created afterwards.
     */
    static private boolean defaultSupportedSessionTimer = true;

    /**
     * 0 means no preferred interval. A 2xx without Session-Expires then stops the session timer in
     * sessionTimer_clientReceiveOK, and sessionTimer_serverSendOK only adds Supported: timer to a
     * 2xx answering a request without Session-Expires.
     */
    static private int defaultPreferredSE = 0;

    /**
     * The floor, in seconds, for any Min-SE received in a 2xx or 422. A smaller received value is
     * raised to this, for example 60 becomes 90.
     */
    static private int defaultSupportedMinSE = 90;

    static private boolean defaultClientUseMinSE = false;

    static private boolean defaultServerPreferRefresherUAS = false;

    static private boolean defaultClientUseRefresherUAC = false;

    static private boolean defaultAllowUPDATE = false;

    static private boolean defaultSupportedPRACK = true;

    /** dialog request forking */
    static private boolean incomingRequestForking = false;

    /**
     * When true, setClientDialogEnv puts the client dialog into the table only once the response
     * carries a remote tag. A tagless provisional response then registers nothing.
     */
    static private boolean outgoingRequestForking = false;

    static private boolean defaultSendCancelOnResponseTimeout = true;

    static private boolean defaultAutoSendPRACK = true;


    /** Create new dialog */
    protected Dialog() {
    }

    /**
     * Set by close() and never reset. Many handlers check it to skip user callbacks and to send
     * ACK/BYE themselves.
     */
    public boolean isCloseCalled() {
        return closeCalled;
    }

    /**
     * The buffer is created on first use and is transient, so the log is lost on serialization.
     * Each entry is prefixed with getWorkTime() divided by 1000 and ends with a newline.
     */
    public void addDebugLog(String str) {
        if (debugLog == null)
            debugLog = new StringBuffer();
        debugLog.append(getWorkTime() / 1000).append(": ");
        debugLog.append(str).append('\n');
    }

    /**
     * The age is always emitted. The collected log is appended only when some entry was added, so
     * toString stays short for dialogs with no log.
     */
    private String printDebugLog() {
        StringBuilder sb = new StringBuilder();
        long age = getWorkTime() / 1000;
        sb.append(" age=").append(age);
        if (debugLog == null)
            return sb.toString();
        if (debugLog.length() > 0)
            sb.append("\nlog:").append(debugLog.toString());
        return sb.toString();
    }

    /** method to set desired request treatment */
    public void setRequestTreatment(short treatmentMask) {
        // Bits are ORed in. With the default mask of -1 every bit is already set, so this only
        // matters after removeRequestTreatment has cleared some.
        requestTreatmentMask |= treatmentMask;
    }

    /** method to remove desired request treatment */
    public void removeRequestTreatment(short treatmentMask) {
        // Example: from the default 0xFFFF, removing TREATMENT_BYE (0x08) leaves 0xFFF7. Incoming
        // BYE then goes to openCallbacks.incomingMessage instead of being answered by the dialog.
        requestTreatmentMask &= ~treatmentMask;
    }

    /** method to ask if exists desired request treatment */
    private boolean isTreatment(short treatmentMask) {
        // True when any bit of the given mask is set in requestTreatmentMask.
        return (requestTreatmentMask & treatmentMask) != 0;
    }

    public static boolean getDefaultSupportedSessionTimer() {
        return defaultSupportedSessionTimer;
    }

    public static void setDefaultSupportedSessionTimer(boolean b) {
        defaultSupportedSessionTimer = b;
    }

    public static int getDefaultPreferredSessionExpires() {
        return defaultPreferredSE;
    }

    public static void setDefaultPreferredSessionExpires(int se) {
        defaultPreferredSE = se;
    }

    public static int getDefaultSupportedMinSE() {
        return defaultSupportedMinSE;
    }

    public static void setDefaultSupportedMinSE(int se) {
        defaultSupportedMinSE = se;
    }

    public static boolean getDefaultClientUseMinSE() {
        return defaultClientUseMinSE;
    }

    public static void setDefaultClientUseMinSE(boolean b) {
        defaultClientUseMinSE = b;
    }

    public static boolean getDefaultClientUseRefresherUAC() {
        return defaultClientUseRefresherUAC;
    }

    public static void setDefaultClientUseRefresherUAC(boolean b) {
        defaultClientUseRefresherUAC = b;
    }

    public static boolean getDefaultServerPreferRefresherUAS() {
        return defaultServerPreferRefresherUAS;
    }

    public static void setDefaultServerPreferRefresherUAS(boolean b) {
        defaultServerPreferRefresherUAS = b;
    }

    public static void setDefaultAllowUpdate(boolean set) {
        defaultAllowUPDATE = set;
    }

    public static boolean getDefaultAllowUpdate() {
        return defaultAllowUPDATE;
    }

    public static void setDefaultSupported100Rel(boolean set) {
        defaultSupportedPRACK = set;
    }

    public static boolean getDefaultSupported100Rel() {
        return defaultSupportedPRACK;
    }

    public static void setDefaultSendCancelOnResponseTimeout(boolean set) {
        defaultSendCancelOnResponseTimeout = set;
    }

    public static boolean getDefaultSendCancelOnResponseTimeout() {
        return defaultSendCancelOnResponseTimeout;
    }

    public static void setDefaultAutoSendPRACK(boolean set) {
        defaultAutoSendPRACK = set;
    }

    public static boolean getDefaultAutoSendPRACK() {
        return defaultAutoSendPRACK;
    }

    public static boolean getCleanTransactions() {
        return cleanTransactions;
    }

    public static void setCleanTransactins(boolean set) {
        Dialog.cleanTransactions = set;
    }

    public static boolean getIncomingRequestForking() {
        return incomingRequestForking;
    }

    public static void setIncomingRequestForking(boolean set) {
        Dialog.incomingRequestForking = set;
    }

    public static boolean getOutgoingRequestForking() {
        return outgoingRequestForking;
    }

    public static void setOutgoingRequestForking(boolean set) {
        Dialog.outgoingRequestForking = set;
    }

    public boolean getSupportedSessionTimer() {
        return supportedSessionTimer;
    }

    /**
     * Read when the INVITE, a response or a re-INVITE is built. To affect the initial INVITE it
     * must be set before fillClientDialog.
     */
    public void setSupportedSessionTimer(boolean b) {
        supportedSessionTimer = b;
    }

    public int getPreferredSessionExpires() {
        return preferredSE;
    }

    /**
     * In seconds, since startSessionTimerJob multiplies the value by 1000 for SipTimer. 0 disables
     * the preferred interval (see defaultPreferredSE).
     */
    public void setPreferredSessionExpires(int se) {
        preferredSE = se;
    }

    public int getSupportedMinSE() {
        return supportedMinSE;
    }

    public void setSupportedMinSE(int se) {
        supportedMinSE = se;
    }

    public boolean getClientUseMinSE() {
        return clientUseMinSE;
    }

    public void setClientUseMinSE(boolean b) {
        clientUseMinSE = b;
    }

    public boolean getClientUseRefresherUAC() {
        return clientUseRefresherUAC;
    }

    public void setClientUseRefresherUAC(boolean b) {
        clientUseRefresherUAC = b;
    }

    public boolean getServerPreferRefresherUAS() {
        return serverPreferRefresherUAS;
    }

    public void setServerPreferRefresherUAS(boolean b) {
        serverPreferRefresherUAS = b;
    }

    public void setAllowUpdate(boolean set) {
        allowUPDATE = set;
    }

    public boolean getAllowUpdate() {
        return allowUPDATE;
    }

    /**
     * Together with allowUPDATE, this decides whether sessionTimerStartRefresher refreshes with
     * UPDATE or with re-INVITE. Receiving Allow: UPDATE in the INVITE or in a response sets it to
     * true automatically.
     */
    public void setOtherSideAllowUpdate(boolean set) {
        otherSideAllowUPDATE = set;
    }

    public boolean getOtherSideAllowUpdate() {
        return otherSideAllowUPDATE;
    }

    public void setSupported100Rel(boolean set) {
        supportedPRACK = set;
    }

    public boolean getSupported100Rel() {
        return supportedPRACK;
    }

    public Object getReliablePRData() {
        return reliableProvRespData;
    }

    /**
     * While this is non-null, sendResponse sends 183 reliably through PrackUtil and checks
     * PrackUtil.checkIf2xxCanBeUsed before a 2xx. restart reschedules it when it is a
     * PrackUtil.ServerUnackPRList.
     */
    public void setReliablePRData(Object data) {
        reliableProvRespData = data;
    }

    /**
     * set if should generate and send BYE dialog when the dialog was closed, if
     * set true dialog will not send BYE.
     */
    public void setDoNotSendBYE(boolean set) {
        doNotSendBye = set;
    }

    public boolean getDoNotSendBYE() {
        return doNotSendBye;
    }

    public Transaction getInitialTransaction() {
        return initialTransaction;
    }

    public void setInitialTransaction(Transaction transaction) {
        initialTransaction = transaction;
    }

    public Transaction getReinviteTransaction() {
        return reinviteTransaction;
    }

    public Transaction getUpdateTransaction() {
        return updateTransaction;
    }

    public void setUpdateTransaction(Transaction transaction) {
        updateTransaction = transaction;
    }

    public void setReinviteTransaction(Transaction transaction) {
        reinviteTransaction = transaction;
    }

    /**
     * The chosen transaction field is dereferenced directly, so it must be non-null. After a
     * release with cleanTransactions set, this call fails with a NullPointerException.
     */
    public SipRequest getReinviteOrUpdateRequest(boolean isReinvite) {
        if (isReinvite)
            return getReinviteTransaction().getInitialRequest();
        else
            return getUpdateTransaction().getInitialRequest();
    }

    /** restore outbound proxy if we restore dialog from file */
    public TransportInfo getOutboundProxy() {
        return outboundProxy;
    }

    public void setOutboundProxy(TransportInfo ti) {
        this.outboundProxy = ti;
    }

    public NameAddress getRemoteNA() {
        return remoteNA;
    }

    public NameAddress getLocalNA() {
        return localNA;
    }

    public void setRemoteNA(NameAddress na) {
        remoteNA = na;
    }

    public void setLocalNA(NameAddress na) {
        localNA = na;
    }

    public Map<String, String> getRemoteParams() {
        return remoteParams;
    }

    public Map<String, String> getLocalParams() {
        return localParams;
    }

    public void setRemoteParams(Map<String, String> params) {
        // The "tag" entry is removed because tags live in dialogId, and
        // fillClientTransactionRequest sets them from there. The map is changed in place, which is
        // why callers pass getParametersClone() copies.
        remoteParams = params;
        if (remoteParams != null)
            remoteParams.remove("tag");
    }

    public void setLocalParams(Map<String, String> params) {
        localParams = params;
        if (localParams != null)
            localParams.remove("tag");
    }

    public void setLocalCSeq(long cseq) {
        // fillClientTransactionRequest increments this before use, so setting 5 makes the next
        // in-dialog request carry CSeq 6. Setting -1 makes the next request take its own CSeq, or
        // 100.
        localCSeq = cseq;
    }

    public void setRemoteSeq(long cseq) {
        remoteCSeq = cseq;
    }

    public void setCloseStatusCode(int status) {
        // The int is narrowed to short. The value is the status code
        // closeDialogWithActiveServerTransaction sends when close() finds the initial or re-INVITE
        // still unanswered.
        closeStatusCode = (short)status;
    }

    public int getCloseStatusCode() {
        return closeStatusCode;
    }

    public byte[] getLastLocalBody() {
        return lastLocalBody;
    }

    public String getLastLocalContentType() {
        return lastLocalContentType;
    }

    public byte[] getLastRemoteBody() {
        return lastRemoteBody;
    }

    public String getLastRemoteContentType() {
        return lastRemoteContentType;
    }

    /**
     * Save the body of an outgoing message, if it has one.
     */
    private void saveLocalBody(SipMessage msg) {
        // The saved body is replaced only when the message has one, so a bodiless message keeps
        // the previous body. sessionTimerStartRefresher resends this body in refresh requests.
        // Failures are logged and swallowed so a bad body never stops sending.
        try {
            byte[] body = msg.getBodyAsBytes();
            if (body != null) {
                lastLocalBody = body;
                lastLocalContentType = msg.getContentType().getBody();
            }
        } catch(Throwable e) {
            e.printStackTrace();
            Log.e(TAG,"saveLocalBody", e);
        }
    }

    /** Save the body of a received message, if it has one. */
    private void saveRemoteBody(SipMessage msg) {
        // Same rule as saveLocalBody: a message without body leaves the last remote body
        // unchanged. Errors are only logged.
        try {
            byte[] body = msg.getBodyAsBytes();
            if (body != null) {
                lastRemoteBody = body;
                lastRemoteContentType = msg.getContentType().getBody();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Log.e(TAG,"saveRemoteBody", e);
        }
    }

    public static void setUseSavedChallenges(boolean set) {
        useSavedChallenges = set;
    }

    public static boolean getUseSavedChallenges() {
        return useSavedChallenges;
    }

    /**
     * Callbacks for automatically sent PRACKs. Every outcome is only logged and none changes
     * dialog state.
     */
    static class PrackClientTransactionCallbacks implements ClientTransactionCallbacks {
        Dialog dialog;

        public PrackClientTransactionCallbacks(Dialog dialog) {
            this.dialog = dialog;
        }

        public void responseTimeout(ClientTransaction transaction) {
            Log.w(TAG,dialog.toString(false) + "PRACK response timeout");
        }

        public void proceedingTimeout(ClientTransaction transaction) {
            Log.w(TAG,dialog.toString(false) + "PRACK proceeding timeout");
        }

        public void transportError(ClientTransaction transaction, Throwable error) {
            Log.e(TAG,dialog.toString(false) + "PRACK transport error");
        }

        public void response(ClientTransaction transaction,
                             SipResponse response, TransportInfo ti) {
            Log.d(TAG,dialog.toString(false) + "PRACK response: " + response.toShortString(true));
        }

        public boolean preSend(ClientTransaction transaction,
                               SipRequest request, TransportInfo ti) {
            // Returning true lets the transaction send the PRACK as built, without Contact being
            // added at send time.
            return true;
        }
    }

    public void setSendCancelOnResponseTimeout(boolean set) {
        sendCancelOnResponseTimeout = set;
    }

    public boolean getSendCancelOnResponseTimeout() {
        return sendCancelOnResponseTimeout;
    }

    public void setAutoSendPRACK(boolean set) {
        autoSendPRACK = set;
    }

    public boolean getAutoSendPRACK() {
        return autoSendPRACK;
    }

    /** Get registered listen point, necessary as restore information when restore dialog */
    public ListenPoint[] getListenPoints() {
        return listenPoints;
    }

    /**
     * After we restore dialog from the file we must set listen points to known
     * how restore transport information (TCP connections)
     */
    public void setListenPoints(ListenPoint[] listenPoints) {
        // Copies each non-null entry into its transport slot through setListenPoint. A null entry
        // leaves the existing slot untouched rather than clearing it.
        for (int ix =0; ix< listenPoints.length; ix++)
            if (listenPoints[ix] != null)
                setListenPoint(listenPoints[ix]);
    }

    public void setListenPoint(ListenPoint listenPoint) {
        // The array has one slot per Transport constant, indexed by ordinal, so a second listen
        // point for the same transport replaces the first.
        listenPoints[listenPoint.getTransport().ordinal()] = listenPoint;
    }

    public ListenPoint getListenPoint(Transport transport) {
        return listenPoints[transport.ordinal()];
    }

    public boolean hasListenPoint(Transport transport) {
        return listenPoints[transport.ordinal()] != null;
    }

    /**
     * With dialogStart false the INVITE is prepared but not sent, so the caller can register or
     * configure the dialog and then call startClientDialog.
     */
    public static Dialog createClientDialog(SipRequest invite,
                                            TransportInfo outboudProxy, Object dialogCallbacks,
                                            Object userData, boolean dialogStart)
        throws SipException {
        Dialog dialog = Dialog.createDialog();
        return dialog.fillClientDialog(invite, outboudProxy, dialogCallbacks,
                                       userData, dialogStart);
    }

    /**
     * The callbacks object must also implement OpenDialogCallbacks, otherwise fillServerDialog
     * throws.
     */
    public static Dialog createServerDialog(
        ServerInviteTransaction serverTransaction,
        ServerDialogCallbacks clientCallbacks, Object userData)
        throws SipException {

        Dialog dialog = Dialog.createDialog();
        return dialog.fillServerDialog(serverTransaction, clientCallbacks,
                                       userData);
    }

    public static Dialog createDialog()  {
        Dialog dialog = new Dialog();
        return dialog;
    }

    /**
     * Fills a fresh dialog from an unsent INVITE in this order: transport and listen points,
     * missing headers (Contact, session timer, Allow, Supported), the client transaction,
     * callbacks, then local/remote identity from From/To. Transmission starts only when
     * dialogStart is true.
     */
    public Dialog fillClientDialog(SipRequest invite, TransportInfo outboudProxy,
                               Object dialogCallbacks, Object userData,
                               boolean dialogStart)
        throws SipException {
        isOpenAsClient = true;
        setUserData(userData);

        // The proxy's current remote address is checked first, and its listen points are copied
        // into this dialog before the proxy may be swapped below.
        outboudProxy.checkCurrentRemoteAddress();

        setListenPoints(outboudProxy.getListenPoints());

        // An outbound proxy already set on this dialog, for instance by setOutboundProxy after a
        // restore, wins over the argument for sending the INVITE. This method does not store the
        // argument in this.outboundProxy.
        if (this.outboundProxy != null)
            outboudProxy = this.outboundProxy;

        // Add Contact, if not already has Contact
        if (!invite.hasContact()) {
            // The Contact user comes from the From URI and the address from the proxy's current
            // listen point (see setLocalContact).
            setLocalContact(invite, outboudProxy.getCurrentListenPoint(), true);
        }
        // Once set, every later ACK, re-INVITE, UPDATE, BYE and in-dialog request of this dialog
        // is marked encrypted too.
        if(SipCryptography.hasEncrypted(invite))
            encrypted = true;

        // A Boolean.FALSE refresher asks for the UAC, this side, to refresh. A null refresher
        // leaves the choice to the other side. Min-SE is added only when clientUseMinSE is true,
        // since 0 means no header.
        if (supportedSessionTimer && !invite.hasSessionExpires())
            addSessionTimerToMessage(invite, preferredSE, clientUseRefresherUAC ? Boolean.FALSE : null,
                                     clientUseMinSE ? supportedMinSE : 0);

        // Both header additions check first, so a caller-supplied Allow: UPDATE or Supported:
        // 100rel is not duplicated.
        if (allowUPDATE && !Allow.hasMethod(invite.getAllows(), "UPDATE"))
            invite.addHeader(new Allow("UPDATE"), false);

        if (supportedPRACK && ! Supported.hasOption(invite.getSupported(), "100rel"))
            invite.addHeader(new Supported("100rel"), false);

        // The transaction is created without transmission. startClientDialog starts it, after the
        // callbacks below are in place.
        ClientInviteTransaction ct = ClientInviteTransaction.create(invite,
                                     outboudProxy,
                                     null,
                                     false,
                                     null);
        initialTransaction = ct;

        // One object may implement several callback interfaces, and each one it implements is
        // installed. Interfaces it does not implement leave the current value, such as the default
        // pre-send callback.
        if (dialogCallbacks instanceof ClientDialogCallbacks)
            setClientDialogCallbacks((ClientDialogCallbacks) dialogCallbacks);

        if (dialogCallbacks instanceof OpenDialogCallbacks)
            setOpenDialogCallbacks((OpenDialogCallbacks) dialogCallbacks);

        if (dialogCallbacks instanceof ClientReferCallbacks)
            setClientReferCallbacks((ClientReferCallbacks) dialogCallbacks);

        if (dialogCallbacks instanceof ClientPreSendCallback)
            setClientPreSendCallback((ClientPreSendCallback) dialogCallbacks);

        if (dialogCallbacks instanceof ClientAuthenticationCallbacks)
            setClientAuthenticationCallbacks((ClientAuthenticationCallbacks) dialogCallbacks);

        // Seeded from the INVITE so the first in-dialog request gets this number plus one.
        localCSeq = invite.getCSeq().getSequenceNumber();
        From fr = invite.getFrom();
        localNA = fr.getNameAddress();
        // The tag is stripped from the stored parameters. The local tag comes back through
        // dialogId once the dialog id is built from a response.
        setLocalParams(fr.getParametersClone());
        To to = invite.getTo();
        remoteNA = to.getNameAddress();
        setRemoteParams(to.getParametersClone());

        // From here on, INVITE responses, timeouts and pre-send events reach this dialog's
        // ClientTransactionCallbacks methods.
        ct.setCallbacks(this);
        saveLocalBody(invite);
        // The INVITE body is saved before sending so that a session-timer refresh can resend it
        // later.
        if (dialogStart)
            startClientDialog();
        return this;
    }

    public void setServerDialogCallbacks(ServerDialogCallbacks callbacks) {
        this.serverCallbacks = callbacks;
    }

    public void setClientDialogCallbacks(ClientDialogCallbacks callbacks) {
        this.clientCallbacks = callbacks;
    }

    public void setOpenDialogCallbacks(OpenDialogCallbacks callbacks) {
        this.openCallbacks = callbacks;
    }

    public void setClientAuthenticationCallbacks(ClientAuthenticationCallbacks callback) {
        this.clientAuthenticationCallback = callback;
    }

    public void setClientPreSendCallback(ClientPreSendCallback callback) {
        this.clientPreSendCallback = callback;
    }

    public ServerDialogCallbacks getServerDialogCallbacks() {
        return serverCallbacks;
    }

    public ClientDialogCallbacks getClientDialogCallbacks() {
        return clientCallbacks;
    }

    public OpenDialogCallbacks getOpenDialogCallbacks() {
        return openCallbacks;
    }

    public ClientAuthenticationCallbacks getClientAuthenticationCallbacks() {
        return clientAuthenticationCallback;
    }

    /**
     * Start the transmission of the initial INVITE of a client dialog. It's
     * separated from creation, so the dialog can be registered before the
     * request is sent.
     */
    public void startClientDialog() throws SipException {
        // Requires CREATED, client role, and both clientCallbacks and openCallbacks. Those
        // callbacks are dereferenced without checks once responses start arriving.
        if (state != DialogState.CREATED)
            throw new SipException("Illegal dialog state:" + getState().name()
                                   + " for startClientDialog()");
        if (!isOpenAsClient())
            throw new SipException(
                "The dialog isn't opening as client");
        if (clientCallbacks == null)
            throw new SipException(
                "Client dialog callbacks doesn't set");

        if (openCallbacks == null)
            throw new SipException(
                "Open dialog callbacks doesn't set");
        // The dialog becomes OPENING before transmission starts, so the response handlers that
        // check OPENING/EARLY accept the first response.
        setState(DialogState.OPENING, DialogSubstate.INIT);
        ClientInviteTransaction cit = (ClientInviteTransaction) initialTransaction;
        if (cit == null)
            throw new SipException("initial client transaction is null");
        cit.startInitialRequestTransmission();
    }

    /**
     * Build and send ACK to the 2xx response of the initial INVITE.
     */
    public void sendACK(byte[] body, String contentType) throws SipException {
        // Builds the ACK from the first stored final response of the initial INVITE, then hands it
        // to sendACK(SipRequest).
        SipRequest ack = buildACK(body, contentType);
        sendACK(ack);
    }

    /**
     * Sends the ACK for a 2xx to the initial INVITE and moves the dialog to OPEN. A null ack is
     * built here. A caller-built ACK must use method ACK and carry the To-tag of a stored final
     * response. Routing then comes from routeSet/remoteTarget, the outbound proxy or the
     * predefined route, in that order of precedence.
     */
    public void sendACK(SipRequest ack) throws SipException {
        if (!isOpenAsClient())
            throw new SipException("Let call sendACK() only for client dialog");
        // Be sure, that after INVITE is received 200 OK response
        ClientInviteTransaction initialClientTransaction = (ClientInviteTransaction) initialTransaction;
        if (initialClientTransaction == null)
            throw new SipException("Let call sendACK() only after receiving 2xx");
        if (state != DialogState.OPENING && state != DialogState.EARLY)
            throw new SipException("sendACK works only in OPENING/EARLY state");

        if (initialClientTransaction == null)
            throw new SipException("Let use sendACK() only for client dialog"
                                   + " after receiving 2xx");
        // the initial client transaction must be terminated
        if (initialClientTransaction.getState() != TransactionState.TERMINATED)
            throw new SipException("illegal client transaction state:"
                                   + initialClientTransaction);
        // The caller's body is saved before the ACK is reworked, so lastLocalBody reflects what
        // the caller supplied.
        if (ack != null)
            saveLocalBody(ack);

        SipRequest invite = initialClientTransaction.getInitialRequest();
        if (ack == null)
            ack = buildACK(null, null);
        else {
            // correct ACK: check method and to-tag, add Via with new branch
            if (!ack.getMethod().equals("ACK"))
                throw new SipException("sendACK can send only method ACK !");
            // With forking, each 2xx has its own To-tag. The ACK must carry the tag of a 2xx this
            // transaction actually received.
            String toTag = ack.getTo().getTag();
            if (initialClientTransaction.getFinalResponse(toTag) == null)
                throw new SipException("ACK for no-existed OK with tag="
                                       + toTag);
            // Messages may be locked after building, and every header edit below needs them
            // unlocked.
            ack.unlock();
            // An ACK for a 2xx is its own transaction, so a caller-built ACK without Via gets the
            // INVITE's top Via with a newly generated branch.
            if (!ack.hasVia()) {
                Via inviteVia = invite.getVia(true);
                Via via = (Via) inviteVia.clone();
                via.setBranch(TransportManager.generateUniqueBranch(null));
                ack.setVia(via);
            }
        }
        fillACK(ack, invite);

        if (ack.hasBody())
            saveLocalBody(ack);

        // The next hop is the first route when a route set exists, otherwise the remote target.
        SipURL sendTo;
        if (routeSet == null)
            sendTo = remoteTarget;
        else
            sendTo = (routeSet[0]).getNameAddress().getAddress();
        TransportInfo ackTI;
        // Without an outbound proxy, the ACK first tries the same transport the INVITE went out
        // on. If no address with that transport is usable, any usable address is taken.
        if (outboundProxy == null) {
            ackTI = TransportManager.getTI(sendTo);
            ackTI.setListenPoints(listenPoints);
            TransportInfo inviteTI = initialClientTransaction
                                     .getInitialRequestTI();
            Transport inviteTransport = inviteTI.getCurrentRemoteAddress()
                                        .getTransport();
            if (!ackTI.searchUsableRemoteAddress(0, inviteTransport))
                // DNS information maybe changed
                ackTI.searchUsableRemoteAddress(0);
        } else
            ackTI = outboundProxy;

        // A predefined route overrides both choices above. It is inserted as the top Route, and
        // the ACK is sent to it.
        if (SipUserAgent.hasPredefinedRoute()) {
            Route route = SipUserAgent.getPredefinedRoute();
            ack.addHeader(route, true);
            ackTI = TransportManager.getTI((route.getNameAddress()).getAddress());
            TransportInfo inviteTI = initialClientTransaction
                                     .getInitialRequestTI();
            Transport inviteTransport = inviteTI.getCurrentRemoteAddress()
                                        .getTransport();
            if (!ackTI.searchUsableRemoteAddress(0, inviteTransport))
                // DNS information maybe changed
                ackTI.searchUsableRemoteAddress(0);
        }
        // Stream transports need Content-Length to frame messages, and the global flag forces it
        // on all transports.
        if (ackTI.isStream() || Transaction.getUseAlwaisContentLength()) {
            ack.forceContentLength();
        }

        if(encrypted)
            SipCryptography.setEncrypted(ack);

        ackTI.setData(this);
        // The dialog is OPEN before the ACK leaves. The queued copy lets
        // incomingWithinDialogResponse resend the ACK when the 2xx is retransmitted.
        setState(DialogState.OPEN, DialogSubstate.SEND_ACK);
        resendAckQueue.add(ack, ackTI);
        TransportManager.sendMessage(ack, ackTI, 2);

        // Once released, buildACK and sendACK throw for this dialog, since both require
        // initialTransaction.
        if (cleanTransactions) {
            if (Log.isLoggable(TAG, Log.DEBUG))
                Log.d(TAG,"Released initial (client) transaction " + toString());
            initialTransaction = null;
        }
    }

    public SipRequest buildACK(byte[] body, String contentType)
        throws SipException {
        if (!isOpenAsClient())
            throw new SipException("Call buildACK() for non-client dialog");
        ClientInviteTransaction initialClientTransaction = (ClientInviteTransaction) initialTransaction;
        if (initialClientTransaction == null)
            throw new SipException("Call buildACK() only after receiving 2xx");
        if (initialClientTransaction.getFinalResponses().length == 0)
            throw new SipException("Can't build ACK there isn't final responses");

        return buildACK(body, contentType, initialClientTransaction);
    }

    /**
     * Unlike buildACK, this does not check the dialog role, only that the re-INVITE transaction is
     * a client transaction with a final response.
     */
    public SipRequest buildReinviteACK(byte[] body, String contentType) throws SipException {
        if (reinviteTransaction == null)
            throw new SipException("Can't build reinvite ACK: reinviteTransaction is null");
        if (reinviteTransaction.isServerTransaction())
            throw new SipException("Can't build reinvite ACK: reinviteTransaction is server");
        ClientInviteTransaction reinviteClientTransaction = (ClientInviteTransaction) reinviteTransaction;
        if (reinviteClientTransaction.getFinalResponses().length == 0)
            throw new SipException("Can't build ACK there isn't final responses");

        return buildACK(body, contentType, reinviteClientTransaction);
    }

    /**
     * Always uses the first stored final response, so with several forked 2xx the ACK answers the
     * first one received.
     */
    private SipRequest buildACK(byte[] body, String contentType, ClientInviteTransaction cit)
        throws SipException {
        SipRequest invite = cit.getInitialRequest();
        SipResponse ok = cit.getFinalResponses()[0];
        SipRequest ack = SipUtil.buildACK(invite, ok);
        if (body != null)
            ack.setBody(body, contentType);
        return ack;
    }

    /**
     * Applies the dialog route set to an ACK. Loose routing, first route with lr: routes [p1;lr,
     * p2;lr] give Request-URI = remoteTarget and Route p1, p2. Strict routing: routes [p1, p2]
     * give Request-URI = p1 stripped, Route p2, then remoteTarget as the last Route.
     */
    private void fillACK(SipRequest ack, SipRequest invite) throws SipException {
        ack.unlock();
        if (remoteTarget != null) {
            ack.setRequestURL(remoteTarget);
        }
        // Runs after the remoteTarget assignment above, so with a strict first route the stripped
        // route replaces the target as Request-URI.
        if (routeSet != null
            && !(routeSet[0].getNameAddress()).getAddress().hasParameter("lr"))
            ack.setRequestURL(SipUtil.stripRouteToRequestURL(routeSet[0]));
        if (routeSet != null) {
            if ((routeSet[0].getNameAddress()).getAddress().hasParameter("lr")) // lr
                ack.setRoutes(routeSet);
            else { // strict router
                ack.removeRoutes();
                // the 1st route is used as request URL
                for (int i = 1; i < routeSet.length; i++)
                    ack.addHeader(routeSet[i], false);

                Route bottomRoute = new Route();
                bottomRoute
                .setNameAddress(new NameAddress(remoteTarget));
                ack.addHeader(bottomRoute, false);
            }
        }
        // Require and Proxy-Require of the INVITE are repeated in the ACK.
        if (invite.hasRequire()) {
            ack.setRequires(invite.getRequires());
        }
        if (invite.hasProxyRequire()) {
            ack.setProxyRequires(invite.getProxyRequires());
        }

    }

    /**
     * Create server dialog - after received and confirm invite request for new
     * dialog
     */
    public Dialog fillServerDialog(ServerInviteTransaction serverInviteTransaction,
                               ServerDialogCallbacks dialogCallbacks, Object userData)
        throws SipException {
        // Assigned first because the listen points are read through it on the next line.
        initialTransaction = serverInviteTransaction;
        setListenPoints(initialTransaction.getInitialRequestTI()
                        .getListenPoints());
        isOpenAsClient = false;
        setUserData(userData);
        serverCallbacks = dialogCallbacks;
        if (dialogCallbacks instanceof OpenDialogCallbacks)
            openCallbacks = (OpenDialogCallbacks) dialogCallbacks;
        else
            throw new SipException("callbacks must implements "
                                   + "ServerDialogCallbacks and OpenDialogCallbacks");

        if (dialogCallbacks instanceof ClientReferCallbacks)
            setClientReferCallbacks((ClientReferCallbacks) dialogCallbacks);

        if (dialogCallbacks instanceof ClientAuthenticationCallbacks)
            setClientAuthenticationCallbacks((ClientAuthenticationCallbacks) dialogCallbacks);

        if (dialogCallbacks instanceof ClientPreSendCallback)
            setClientPreSendCallback((ClientPreSendCallback) dialogCallbacks);

        serverInviteTransaction.setCallbacks(this);
        SipRequest invite = serverInviteTransaction.getInitialRequest();
        // Recorded so the ACK for the final response matches in incomingWithinDialogACK, and so an
        // INVITE retransmission with this CSeq is treated as the initial one.
        remoteCSeq = invite.getCSeq().getSequenceNumber();
        lastReceivedInviteCSeq = remoteCSeq;
        From fr = invite.getFrom();
        remoteNA = fr.getNameAddress();
        setRemoteParams(fr.getParametersClone());
        To to = invite.getTo();
        localNA = to.getNameAddress();
        setLocalParams(to.getParametersClone());

        // Check the listen point first, before the dialog is added to the table
        TransportInfo transportInfo = serverInviteTransaction
                                      .getInitialRequestTI();
        // Fails before any table registration when the transport that carried the INVITE has no
        // listen point, since Contact headers for responses are built from it.
        Transport transport = transportInfo.getCurrentTransport();
        ListenPoint listenPoint = transportInfo.getListenPoint(transport);
        if (listenPoint == null) {
            throw new SipException("fillServerDialog: " + transport.name()
                                   + " listenPoint isn't set in server transaction ");
        }
        // The remote target is the first Contact URI. Without Contact, the From URI is used so
        // that in-dialog requests still have a destination.
        Contact contact = invite.getContact(true);
        if (contact != null)
            setRemoteTarget(contact.getNameAddress().getAddress());
        else {
            Log.e(TAG,"incoming INVITE don't have Contact ! (used header From)" + invite);
            setRemoteTarget(invite.getFrom().getNameAddress().getAddress());
        }

        if (Allow.hasMethod(invite.getAllows(), "UPDATE"))
            otherSideAllowUPDATE = true;

        if(SipCryptography.hasEncrypted(invite))
            encrypted = true;

        saveRemoteBody(invite);
        // This id has no local tag yet. DialogManager.addDialog returns non-null when the id is
        // already present, and that case is an error here.
        dialogId = new DialogId(invite, true, incomingRequestForking);
        if (workWithDialogTableEnabled) {
            if (DialogManager.addDialog(this, dialogId) != null)
                throw new SipException(
                    "DialogManager can't add dialog, it's already added:" + this.toString());
        }

        setState(DialogState.OPENING, DialogSubstate.INIT);
        return this;
    }

    /**
     * set dialog environment - routeSet, local name address and, if requested,
     * the dialog id (with to-tag). Needed when we send provisional or final
     * response.
     */
    public void setServerDialogEnv(SipResponse response, boolean setDialogId) throws SipException {
        // Sets routeSet from the INVITE's Record-Route and copies those headers into the response.
        // With setDialogId it also takes the local tag from the response's To and re-registers the
        // completed dialog id. It throws if the initial transaction was already released.
        Transaction trn = initialTransaction;
        if (trn == null)
            throw new IllegalStateException("setServerDialogEnv initialTransaction is null");
        SipRequest invite = trn.getInitialRequest();

        RecordRoute[] recordRoutes = invite.getRecordRoutes();
        // No Record-Route means in-dialog requests go straight to remoteTarget. The server side
        // builds routes with true and setClientDialogEnv with false, matching the opposite
        // ordering each side needs.
        if (recordRoutes.length == 0)
            routeSet = null;
        else {
            routeSet = SipUtil.createRoutes(recordRoutes, true);
            response.unlock();
            response.setRecordRoutes(recordRoutes);
        }
        localNA = response.getTo().getNameAddress();

        if (setDialogId) {
            setLocalParams(response.getTo().getParametersClone());
            dialogId = new DialogId(response, false);
            if (workWithDialogTableEnabled)
                if (DialogManager.addDialog(this, dialogId) != null)
                    throw new SipException("setServerDialogEnv: "
                                           + "can't add dialog, it's already added:" + this.toString());
        }
    }

    /**
     * Send response to the initial INVITE of a server dialog. Provisional
     * responses move the dialog to EARLY, 2xx opens it (with session timer,
     * if supported), other final responses terminate it.
     */
    public void sendResponse(SipResponse response) throws SipException {
        if (state != DialogState.OPENING && state != DialogState.EARLY)
            throw new SipException(
                "Can't send response in dialog state: "
                + getState().name());
        if (!isOpenAsServer())
            throw new SipException("Can't send response, "
                                   + "dialog did not open as server");

        ServerInviteTransaction serverTransaction = (ServerInviteTransaction) initialTransaction;
        if (serverTransaction == null)
            throw new SipException("Can't send response, "
                                   + "initial transaction is null");

        ListenPoint initialRequestListenPoint = serverTransaction
                                                .getInitialRequestTI().getCurrentListenPoint();

        int responseCode = response.getStatusCode();
        // True only the first time a To-tag appears. Example: a 180 with tag t1 gives true and
        // registers t1; a later 183 with t1 gives false, since dialogId now has a local tag.
        boolean setDialogId = !dialogId.hasLocalTag() && response.getTo().hasTag();
        // 100 Trying neither sets the dialog environment nor moves to EARLY. Any other 1xx in
        // OPENING does both.
        if (responseCode < 200) { // provisional response
            if (responseCode >= 100) {
                if (allowUPDATE && !Allow.hasMethod(response.getAllows(), "UPDATE"))
                    response.addHeader(new Allow("UPDATE"), false);
                if (state == DialogState.OPENING && responseCode > 100) {
                    setServerDialogEnv(response, setDialogId);
                    saveLocalBody(response);
                    setState(DialogState.EARLY, DialogSubstate.SEND_1XX);
                } else if (setDialogId) {
                    setServerDialogEnv(response, true);
                    saveLocalBody(response);
                }

                // Only 183 gets a Contact and can be sent reliably. Other 1xx always go out
                // unreliably.
                if (responseCode == 183) {
                    if (!response.hasContact()) {
                        setLocalContact(response, initialRequestListenPoint, false);
                    }
                    // send reliably if the INVITE supports or requires 100rel,
                    // otherwise send as normal 18x response.
                    SipRequest invite = serverTransaction.getInitialRequest();
                    boolean doReliable = PrackUtil.hasSupported100rel(invite)
                                         || PrackUtil.hasRequire100rel(invite);
                    // Reliable data is created only once, only while PRACK callbacks are
                    // installed, and only when the INVITE has 100rel in Supported or Require.
                    if (getReliablePRData() == null && serverPRACKCallbacks != null)
                        if (doReliable)
                            setReliablePRData(PrackUtil.createServerUnackPR());

                    // Reliable sending, with its retransmissions and PRACK matching, is left to
                    // PrackUtil, so the plain transaction send below is skipped.
                    if (getReliablePRData() != null) {
                        PrackUtil.sendReliablePR(this, response);
                        return;
                    }
                }
            }
            serverTransaction.sendResponse(response);
        } else { // final response
            // Every final response repeats the INVITE's Record-Route headers.
            response.unlock();
            response.setRecordRoutes(serverTransaction.getInitialRequest()
                                     .getRecordRoutes());
            // A non-2xx ends the dialog. It is marked TERMINATED and removed from the table before
            // the response is sent.
            if (!response.isStatusCode2xx()) {
                // Non OK response
                setState(DialogState.TERMINATED, DialogSubstate.SEND_NON_OK);
                if (workWithDialogTableEnabled)
                    DialogManager.removeDialog(this);
                serverTransaction.sendResponse(response);
            } else { // 2xx response
                // Checked before anything is sent, since the To-tag completes the dialog id.
                if (!response.getTo().hasTag()) // To-tag is necessary when
                    // response opening dialog
                    throw new SipException("UAS opening dialog: "
                                           + "2xx response must have to-tag");
                // check if previous provisional responses doesn't received their
                // PRACKs
                if (getReliablePRData() != null)
                    PrackUtil.checkIf2xxCanBeUsed(this);

                if (allowUPDATE && !Allow.hasMethod(response.getAllows(), "UPDATE"))
                    response.addHeader(new Allow("UPDATE"), false);

                setServerDialogEnv(response, true);
                if (!response.hasContact()) {
                    setLocalContact(response, initialRequestListenPoint, false);
                }
                saveLocalBody(response);

                // Session-Expires, Require: timer and the timer job are set up before the 2xx
                // leaves, so the headers sent match the timer started.
                if (supportedSessionTimer)
                    sessionTimer_serverSendOK(
                        serverTransaction.getInitialRequest(), response, true);
                serverTransaction.sendResponse(response);
                // On unreliable transports the dialog itself retransmits the 2xx until the ACK
                // arrives: first after 500 ms, with the interval bounded by 4000 ms and at most 11
                // retransmissions, per TransmissionJob's parameters.
                TransportInfo ti2xx = serverTransaction.getFinalResponseTI();
                if (ti2xx.isNotReliable()) {
                    ti2xx.setData(this);
                    startTransmissionJob(response, ti2xx, 500, 4000, 11);
                }
                // If no ACK arrives within 32000 ms, timeoutCallback sends BYE and terminates.
                // incomingACKtoInitialINVITE stops this job.
                startTimeoutJob(32000);

                // After the release, an INVITE retransmission is ignored in incomingInitialINVITE
                // and close() no longer answers or cancels through this transaction.
                if (cleanTransactions) {
                    if (Log.isLoggable(TAG, Log.DEBUG))
                        Log.d(TAG,"Released initial (server) transaction " + toString());
                    initialTransaction = null;
                }
            }
        }
    }

    /** user can override RCF3261 BYE creation */
    public void setUserDefinedBYE(SipRequest bye) {
        // sendBYE reuses this request, after unlocking it, instead of building a bare BYE. Headers
        // the caller put there are kept, and the dialog fields are filled in on top.
        userDefinedBYE = bye;
    }

    public SipRequest getUserDefinedBYE() {
        return userDefinedBYE;
    }

    /** send reinvite request */
    public ClientInviteTransaction sendReinviteRequest(byte[] body, String contentType)
        throws SipException {
        return sendReinviteRequest(body, contentType, true);
    }


    public ClientInviteTransaction sendReinviteRequest(byte[] body, String contentType, boolean doNow)
        throws SipException {
        // Builds the re-INVITE with session-timer and Allow headers, then sends it.
        SipRequest reinvite = buildReinviteRequest(body, contentType);
        return sendReinviteRequest(reinvite, doNow);
    }

    public ClientInviteTransaction sendReinviteRequest(SipRequest reinvite, boolean doNow)
        throws SipException {
        // Only an OPEN dialog may re-INVITE. The state stays MODIFYING until sendReinviteACK, a
        // final error response, or a timeout.
        if (this.state != DialogState.OPEN)
            throw new SipException("Can't send reinvite in state:" + getState());
        if (reinvite.hasBody()) {
            saveLocalBody(reinvite);
        }
        setState(DialogState.MODIFYING, DialogSubstate.SEND_REINV);

        // Must precede createClientTransaction, which, through fillClientTransactionRequest,
        // applies saved challenges to the request.
        enableUpdateAuthentication();

        if(encrypted)
            SipCryptography.setEncrypted(reinvite);

        // fillClientTransactionRequest increments localCSeq here. With doNow false the caller
        // starts transmission itself, which sessionTimerStartRefresher uses to record the CSeq
        // first.
        reinviteTransaction = createClientTransaction(reinvite, this, doNow, null);

        return (ClientInviteTransaction)reinviteTransaction;
    }

    /**
     * Session-Expires uses the negotiated curSE. As the sender, lastRefresher true maps to
     * refresher=uac (Boolean.FALSE) and false to uas (Boolean.TRUE). curSE 0 omits
     * Session-Expires, and minSE 0 omits Min-SE.
     */
    public SipRequest buildReinviteRequest(byte[] body, String contentType) throws SipException {
        SipRequest reinvite = new SipRequest();
        reinvite.setMethod("INVITE");

        if (supportedSessionTimer) {
            // minSE is taken lazily from supportedMinSE and kept for later requests once
            // clientUseMinSE is on.
            if (minSE == 0 && clientUseMinSE)
                minSE = supportedMinSE;
            addSessionTimerToMessage(reinvite, curSE, lastRefresher ? Boolean.FALSE
                                     : Boolean.TRUE, minSE);
        }
        if (body != null) {
            reinvite.setBody(body, contentType);
        }
        if (allowUPDATE && !Allow.hasMethod(reinvite.getAllows(), "UPDATE"))
            reinvite.addHeader(new Allow("UPDATE"), false);
        return reinvite;
    }

    public void sendReinviteACK(byte[] body, String contentType) throws SipException {
        SipRequest ack = buildReinviteACK(body, contentType);
        sendReinviteACK(ack);
    }

    /**
     * Counterpart of sendACK for a 2xx to our re-INVITE. It requires MODIFYING and a terminated
     * client re-INVITE transaction, routes like sendACK using the re-INVITE's transport, and
     * returns the dialog to OPEN.
     */
    public void sendReinviteACK(SipRequest ack)
        throws SipException {
        if (state != DialogState.MODIFYING)
            throw new SipException("Can't send reinvite ACK in state:"
                                   + getState().name());
        if (reinviteTransaction == null)
            throw new SipException("reinviteTransaction is null");
        if (reinviteTransaction.isServerTransaction())
            throw new SipException("Can't send reinvite ACK for server reinvite transaction");

        ClientInviteTransaction reinviteClientTransaction = (ClientInviteTransaction) reinviteTransaction;
        if (reinviteClientTransaction.getState() != TransactionState.TERMINATED)
            throw new SipException("illegal reinvite client transaction state:" + reinviteClientTransaction + " to send ACK");
        SipRequest invite = reinviteClientTransaction.getInitialRequest();
        fillACK(ack, invite);

        if (ack.hasBody())
            saveLocalBody(ack);

        SipURL sendTo;
        if (routeSet == null)
            sendTo = remoteTarget;
        else
            sendTo = (routeSet[0]).getNameAddress().getAddress();
        TransportInfo ackTI;

        if (outboundProxy == null) {
            ackTI = TransportManager.getTI(sendTo);
            ackTI.setListenPoints(listenPoints);
            TransportInfo reinviteTI = reinviteClientTransaction
                                       .getInitialRequestTI();
            Transport reinviteTransport = reinviteTI
                                          .getCurrentRemoteAddress().getTransport();
            if (!ackTI.searchUsableRemoteAddress(0, reinviteTransport))
                // DNS information maybe changed
                ackTI.searchUsableRemoteAddress(0);
        } else
            ackTI = outboundProxy;

        if (SipUserAgent.hasPredefinedRoute()) {
            Route route = SipUserAgent.getPredefinedRoute();
            ack.addHeader(route, true);
            ackTI = TransportManager.getTI((route.getNameAddress()).getAddress());
            TransportInfo reinviteTI = reinviteClientTransaction
                                       .getInitialRequestTI();
            Transport reinviteTransport = reinviteTI
                                          .getCurrentRemoteAddress().getTransport();
            if (!ackTI.searchUsableRemoteAddress(0, reinviteTransport))
                // DNS information maybe changed
                ackTI.searchUsableRemoteAddress(0);
        }
        if (ackTI.isStream() || Transaction.getUseAlwaisContentLength()) {
            ack.forceContentLength();
        }

        if(encrypted)
            SipCryptography.setEncrypted(ack);

        ackTI.setData(this);
        // OPEN is set before sending. The queued ACK is resent when the re-INVITE's 2xx is
        // retransmitted.
        setState(DialogState.OPEN, DialogSubstate.SEND_REINV_ACK);
        resendAckQueue.add(ack, ackTI);
        TransportManager.sendMessage(ack, ackTI, 2);

        if (cleanTransactions) {
            if (Log.isLoggable(TAG, Log.DEBUG))
                Log.d(TAG,"Released reinvite (client) transaction " + toString());
            reinviteTransaction = null;
        }

    }

    /** send final response to received reinvite; provisional responses are ignored */
    public void sendReinviteResponse(SipResponse response)
        throws SipException {
        // Accepted only while a received re-INVITE is pending, that is MODIFYING with a server
        // transaction.
        if (state != DialogState.MODIFYING) {
            throw new SipException(
                "Can't send response to reinvite in state: "
                + getState().name());
        }
        if (reinviteTransaction == null)
            throw new SipException("reinvite transaction is null");
        if (reinviteTransaction.isClientTransaction())
            throw new SipException("Can't send response to reinvite client transaction");
        // Provisional responses return silently and are not sent. incomingReINVITE already sent
        // 100 Trying.
        if (response.getStatusCode() < 200)
            return;

        ServerInviteTransaction reinviteServerTransaction = (ServerInviteTransaction) reinviteTransaction;
        ListenPoint reinviteListenPoint = reinviteServerTransaction
                                          .getInitialRequestTI().getCurrentListenPoint();
        // Only the field is cleared. The local variable still holds the transaction for the send
        // below, but later retransmission matching in incomingReINVITE no longer sees it.
        if (cleanTransactions) {
            if (Log.isLoggable(TAG, Log.DEBUG))
                Log.d(TAG,"Released (server) reinvite transaction " + toString());
            reinviteTransaction = null;
        }

        // A failed re-INVITE does not end the dialog: the dialog returns to OPEN and the old
        // session stays.
        if (!response.isStatusCode2xx()) {
            setState(DialogState.OPEN, DialogSubstate.SEND_REINV_RESPONSE);
            reinviteServerTransaction.sendResponse(response);
        } else {
            if (!response.getTo().hasTag())
                throw new SipException("reinvite response without to-tag");
            if (!response.hasContact())
                setLocalContact(response, reinviteListenPoint, false);

            SipRequest reinvite = reinviteServerTransaction.getInitialRequest();
            saveLocalBody(response);
            // Negotiates Session-Expires for this 2xx and restarts the timer (initialResponse
            // false keeps the previous refresher when the request names none).
            if (supportedSessionTimer)
                sessionTimer_serverSendOK(reinvite, response, false);
            if (allowUPDATE && !Allow.hasMethod(reinvite.getAllows(), "UPDATE"))
                response.addHeader(new Allow("UPDATE"), false);
            reinviteServerTransaction.sendResponse(response);
            // Same 2xx retransmission and 32000 ms ACK timeout as the initial 2xx. The dialog
            // stays MODIFYING until incomingACKtoReINVITE.
            TransportInfo ti2xx = reinviteServerTransaction.getFinalResponseTI();
            if (ti2xx.isNotReliable()) {
                ti2xx.setData(this);
                startTransmissionJob(response, ti2xx, 500, 4000, 11);
            }
            startTimeoutJob(32000);
        }
    }

    /** build update request */
    public SipRequest buildUpdateRequest(byte[] body, String contentType) throws SipException {
        // Carries the same session-timer headers as buildReinviteRequest but no Allow header.
        SipRequest update = new SipRequest();
        update.setMethod("UPDATE");

        if (supportedSessionTimer) {
            if (minSE == 0 && clientUseMinSE)
                minSE = supportedMinSE;
            addSessionTimerToMessage(update, curSE, lastRefresher ? Boolean.FALSE
                                     : Boolean.TRUE, minSE);
        }

        if (body != null) {
            update.setBody(body, contentType);
        }
        return update;
    }

    public ClientTransaction sendUpdateRequest(
        byte[] body, String contentType,
        boolean doNow) throws SipException {

        SipRequest update = buildUpdateRequest(body, contentType);
        return sendUpdateRequest(update, doNow);
    }

    /**
     * Allowed in OPEN and EARLY. Only one UPDATE may be pending: a previous one must have reached
     * COMPLETED or a later state, compared by enum ordinal.
     */
    public ClientTransaction sendUpdateRequest(SipRequest update,
            boolean doNow) throws SipException {

        if (state != DialogState.OPEN && state != DialogState.EARLY)
            throw new SipException(
                "Can't send update in state:" + getState().name());
        if (updateTransaction != null
            && updateTransaction.getState().ordinal() < TransactionState.COMPLETED.ordinal())
            throw new SipException("Previous UPDATE isn't completed");
        // Saved before sending so the body is available to session refreshes even if this UPDATE
        // fails.
        saveLocalBody(update);

        enableUpdateAuthentication();

        if(encrypted)
            SipCryptography.setEncrypted(update);

        // All client UPDATEs share one callbacks object, so their responses go to
        // UpdateClientTransactionCallbacks rather than to Dialog.response.
        if (updateClientTransactionCallbacks == null)
            updateClientTransactionCallbacks = new UpdateClientTransactionCallbacks(this);
        updateTransaction = createClientTransaction(update, updateClientTransactionCallbacks, doNow, null);
        return (ClientTransaction)updateTransaction;
    }

    /**
     * Answers the pending incoming UPDATE. Contact and body are saved only for a 2xx. The
     * session-timer headers and job are applied to whatever response is sent.
     */
    public void sendUpdateResponse(SipResponse response) throws SipException {
        if (updateTransaction == null)
            throw new SipException("No UPDATE transaction");
        if (updateTransaction.isClientTransaction())
            throw new SipException("Can't send UPDATE response, isn't server transaction");

        ServerTransaction updateServerTransaction = (ServerTransaction) updateTransaction;
        ListenPoint updateListenPoint = updateServerTransaction
                                        .getInitialRequestTI().getCurrentListenPoint();

        // Once the UPDATE transaction is COMPLETED or beyond, a second response is refused.
        if (updateServerTransaction.getState().ordinal() >= TransactionState.COMPLETED
            .ordinal())
            throw new SipException(
                "Update transaction: wrong state to send response:"
                + updateTransaction);
        if (response.isStatusCode2xx()) {
            if (!response.hasContact()) {
                setLocalContact(response, updateListenPoint, false);
            }
            saveLocalBody(response);
        }
        if (supportedSessionTimer)
            sessionTimer_serverSendOK(
                updateServerTransaction.getInitialRequest(), response, false);
        updateServerTransaction.sendResponse(response);
    }

    /** close dialog. Before close dialog we close all sub transactions inside */
    public void close(boolean useTerminatedCallback) {
        if (this.closeCalled)
            return;
        closeCalled = true;
        useTerminatedCallbackWhenClose = useTerminatedCallback;

        switch (this.state) {
        // Nothing was sent yet, so the dialog ends locally, its jobs are stopped, and the
        // callback, if requested, fires now.
        case CREATED:
            setState(DialogState.TERMINATED, DialogSubstate.CALLED_CLOSE);
            clean();
            if (workWithDialogTableEnabled)
                DialogManager.removeDialog(this);
            if (useTerminatedCallbackWhenClose) {
                useTerminatedCallbackWhenClose = false;
                openCallbacks.terminated(this,
                                         DialogSubstate.CALLED_CLOSE, null, null);
            }
            break;
        case TERMINATED:
            if (workWithDialogTableEnabled)
                DialogManager.removeDialog(this);
            break;
        // A UAS answers with closeStatusCode (410 by default) or sends BYE. A UAC cancels or,
        // after a 2xx, ACKs and sends BYE. Removal from the table waits 10000 ms so late responses
        // still reach this dialog.
        case OPENING:
        case EARLY: {
            Transaction trn = initialTransaction;
            if (trn != null) {
                if (trn.isServerTransaction())
                    closeDialogWithActiveServerTransaction((ServerInviteTransaction) trn);
                else
                    closeDialogWithActiveClientTransaction((ClientInviteTransaction) trn);
            }
            if (workWithDialogTableEnabled)
                startRemoveDialogJob(10000);
        }
                                break;
        // The pending re-INVITE is resolved as in OPENING. Then BYE is sent; sendBYE sends only
        // once, even if the path above already sent it.
        case MODIFYING: {
            Transaction trn = reinviteTransaction;
            if (trn != null) {
                if (trn.isServerTransaction())
                    closeDialogWithActiveServerTransaction((ServerInviteTransaction) trn);
                else
                    closeDialogWithActiveClientTransaction((ClientInviteTransaction) trn);
            }
            sendBYE();
            if (workWithDialogTableEnabled)
                startRemoveDialogJob(10000);
        }
                                    break;
        // BYE is sent while still OPEN because sendBYE refuses TERMINATED. The requested
        // terminated callback comes later from byeResponse, or from the BYE's timeout or transport
        // error.
        case OPEN:
            sendBYE();
            setState(DialogState.TERMINATED, DialogSubstate.CALLED_CLOSE);
            if (workWithDialogTableEnabled)
                DialogManager.removeDialog(this);
            break;
        default:
            break;
        }
    }

    /**
     * Only a transaction still in PROCEEDING gets the closeStatusCode response, with our local tag
     * when one exists. A TERMINATED transaction (2xx already sent) gets a BYE. Other states do
     * nothing here.
     */
    private void closeDialogWithActiveServerTransaction(
        ServerInviteTransaction sit) {
        if (sit.getState() == TransactionState.PROCEEDING) { // final response
            // not sent yet
            try {
                SipRequest invite = sit.getInitialRequest();
                String toTag = null;
                if (dialogId != null) {
                    toTag = dialogId.getLocalTag();
                }
                SipResponse response = SipUtil.createResponse(invite, closeStatusCode, null,
                                       toTag);
                sit.sendResponse(response);
                if (useTerminatedCallbackWhenClose) {
                    useTerminatedCallbackWhenClose = false;
                    openCallbacks.terminated(this,
                                             DialogSubstate.SEND_NON_OK, null, null);
                }
            } catch (SipException e) {
                Log.e(TAG,"Can't send 'Gone' response", e);
            }
        } else if (sit.getState() == TransactionState.TERMINATED)
            sendBYE();

    }

    /**
     * Up to PROCEEDING the INVITE is cancelled. In TERMINATED, after a 2xx, the dialog ACKs the
     * 2xx matching its state and then sends BYE. The requested terminated callback fires
     * immediately in every case.
     */
    private void closeDialogWithActiveClientTransaction(
        ClientInviteTransaction cit) {
        TransactionState ctState = cit.getState();
        if (ctState.ordinal() <= TransactionState.PROCEEDING.ordinal()) {
            try {
                cit.sendCancel();
            } catch (SipException e) {
                Log.e(TAG,"try to send CANCEL failed:", e);
            }
        } else if (ctState == TransactionState.TERMINATED) {
            try {
                if (this.state == DialogState.MODIFYING)
                    sendReinviteACK(null, null);
                else if (this.state == DialogState.OPENING
                         || this.state == DialogState.EARLY)
                    sendACK(null, null);
                sendBYE();
                setState(DialogState.TERMINATED, DialogSubstate.CALLED_CLOSE);
                if (workWithDialogTableEnabled)
                    startRemoveDialogJob(10000);
            } catch (SipException e) {
                Log.e(TAG,"close: send ACK, BYE", e);
            }
        }
        if (useTerminatedCallbackWhenClose) {
            useTerminatedCallbackWhenClose = false;
            openCallbacks.terminated(this,
                                     DialogSubstate.CALLED_CLOSE, null, null);
        }
    }

    /**
     * Sends at most one BYE, and only from EARLY, OPEN or MODIFYING. Its responses come back to
     * this dialog through byeResponse.
     */
    private void sendBYE() {
        if (this.doNotSendBye)
            return;
        if (this.state != DialogState.EARLY && this.state != DialogState.OPEN
            && this.state != DialogState.MODIFYING)
            return;
        // Set before sending, so a failure while building or sending the BYE is not retried by
        // later close paths.
        this.doNotSendBye = true; // BYE is sent only once
        try {
            if (userDefinedBYE == null) {
                userDefinedBYE = new SipRequest();
                userDefinedBYE.setMethod("BYE");
            } else
                userDefinedBYE.unlock();

            if(encrypted)
                SipCryptography.setEncrypted(userDefinedBYE);

            // Enables updated authentication before the BYE is filled, so saved challenges are
            // applied in fillClientTransactionRequest.
            enableUpdateAuthentication();
            createClientTransaction(userDefinedBYE, this, null);
        } catch (SipException e) {
            Log.e(TAG,"Can't create client BYE transaction within the dialog", e);
        }
    }

    /**
     * Fill a new request within the dialog (From, To, CSeq, Call-ID, request
     * URL, routes, Contact) and return the transport info to send it with.
     */
    public TransportInfo fillClientTransactionRequest(SipRequest request)
        throws SipException {
        String method = request.getMethod();
        if (method == null)
            throw new SipException("Please set method for the request");

        if (state != DialogState.OPEN && state != DialogState.EARLY
                && state != DialogState.MODIFYING && (state != DialogState.TERMINATED || !method
                .equals("BYE")))
            throw new SipException(
                "Can't fill client transaction request within dialog in state:"
                + getState().name());

        request.unlock();
        // set From/To
        From from = new From(localNA, localParams);
        To to = new To(remoteNA, remoteParams);
        if (dialogId.hasLocalTag()) {
            from.setTag(dialogId.getLocalTag());
        }
        if (dialogId.hasRemoteTag()) {
            to.setTag(dialogId.getRemoteTag());
        }

        request.setFrom(from);
        request.setTo(to);

        // set CSeq
        if (localCSeq != -1)
            localCSeq++;
        else {
            CSeq cseq = request.getCSeq();
            if (cseq != null)
                localCSeq = cseq.getSequenceNumber();
            else
                localCSeq = 100;
        }
        request.setCSeq(new CSeq(localCSeq, method));
        request.setCallId(getDialogId().getCallId());

        // set request URL, Routes
        SipURL sendTo;
        // Three cases: no route set sends straight to remoteTarget; a loose first route keeps
        // remoteTarget as Request-URI and lists all routes; a strict first route becomes the
        // Request-URI, and remoteTarget becomes the last Route.
        if (routeSet == null) {
            if (remoteTarget == null)
                throw new SipException(
                    "fillClientTransactionRequest: remoteTarget is null");
            request.setRequestURL(remoteTarget);
            sendTo = remoteTarget;

        } else if ((routeSet[0].getNameAddress()).getAddress().hasParameter(
                    "lr")) {
            request.setRequestURL(remoteTarget);
            request.setRoutes(routeSet);
            sendTo = (routeSet[0]).getNameAddress().getAddress();
        } else { // strict router
            sendTo = SipUtil.stripRouteToRequestURL(routeSet[0]);
            request.setRequestURL(sendTo);
            request.removeRoutes();
            // the 1st route is used as request URL
            for (int i = 1; i < routeSet.length; i++)
                request.addHeader(routeSet[i], false);

            Route bottomRoute = new Route();
            bottomRoute.setNameAddress(new NameAddress(remoteTarget));
            request.addHeader(bottomRoute, false);
        }
        TransportInfo ti;
        // Without an outbound proxy a fresh transport info is resolved for the next hop and given
        // this dialog's listen points.
        if (outboundProxy == null) {
            ti = TransportManager.getTI(sendTo);
            ti.setListenPoints(listenPoints);
            ti.searchUsableRemoteAddress(0);
        } else
            ti = outboundProxy;

        if (encrypted)
            SipCryptography.setEncrypted(request);

        // BYE gets no Contact. For other methods a missing Contact is built from the listen point
        // of the chosen remote address's transport.
        if (!method.equals("BYE")) {
            // add Contact
            if (!request.hasContact()) {
                Transport transport = ti.getCurrentRemoteAddress()
                                      .getTransport();
                setLocalContact(request, getListenPoint(transport), true);
            }
        }
        if (useSavedChallenges)
            useLastAuthentications(request);
        return ti;
    }

    public ClientTransaction createClientTransaction(
        SipRequest request,
        ClientTransactionCallbacks callbacks,
        Object userData) throws SipException {
        return createClientTransaction(request, callbacks, true, userData);
    }

    public ClientTransaction createClientTransaction(
        SipRequest request,
        ClientTransactionCallbacks callbacks,
        boolean doNow, Object userData) throws SipException {
        TransportInfo ti = fillClientTransactionRequest(request);
        // The callbacks given decide who sees the responses: this dialog for re-INVITE and BYE,
        // dedicated objects for UPDATE, PRACK, REFER and NOTIFY.
        ClientTransaction transaction = ClientTransaction.create(
                                            request, ti, callbacks, doNow, userData);

        return transaction;
    }

    public void setClientReferCallbacks(ClientReferCallbacks callbacks) {
        clientReferCallbacks = callbacks;
    }

    /**
     * Returns null rather than throwing once close() was called. The REFER's responses go to
     * ReferClientTransactionCallbacks and from there to clientReferCallbacks.
     */
    public ClientTransaction createReferClientTransaction(SipRequest refer, boolean startNow)
        throws SipException {
        if (this.closeCalled) {
            Log.w(TAG,"sendRefer dialog is closed");
            return null;
        }
        if (clientReferCallbacks == null)
            throw new SipException("ClientReferCallbacks doesn't set");

        if (referClientTransactionCallbacks == null)
            referClientTransactionCallbacks = new ReferClientTransactionCallbacks(this);
        TransportInfo ti = fillClientTransactionRequest(refer);

        enableUpdateAuthentication();
        ClientTransaction ict = ClientTransaction.create(refer, ti,
                                referClientTransactionCallbacks, startNow, null);
        return ict;
    }

    /**
     * Send SUBSCRIBE with Expires: 0 for the refer event; the id, if not null,
     * is set as "id" parameter of the Event header.
     */
    public void sendReferUnsubscribe(String referID)
        throws SipException {
        // Only an OPEN dialog on which close() was not called may unsubscribe.
        if (!(state == DialogState.OPEN && !closeCalled))
            throw new SipException("sendReferUnsubscribe() - illegal state:"
                                   + getState().name() + " or closeCalled:" + closeCalled);
        SipRequest subscribe = new SipRequest();
        subscribe.setMethod("SUBSCRIBE");
        Event event = new Event();
        event.setEventType("refer");
        if (referID != null)
            event.setParameter("id", referID);
        subscribe.setEvent(event);
        subscribe.setExpires(new Expires(0L));
        createClientTransaction(subscribe, referClientTransactionCallbacks, null);
    }

    /** Set callbacks for incoming REFER and SUBSCRIBE (refer event) within the dialog. */
    public void setServerReferCallbacks(ServerReferCallbacks callbacks) {
        serverReferCallbacks = callbacks;
    }

    /**
     * send NOTIFY for the refer event with the given subscription state and
     * message/sipfrag body.
     */
    public void sendNotify(String id, String subscription, String body)
        throws SipException {
        // The NOTIFY carries Event: refer (with id when given), Subscription-State, and a
        // message/sipfrag body. Failures are reported through NotifyClientTransactionCallbacks.
        if (this.state != DialogState.OPEN)
            throw new SipException("sendNotify() - illegal state:"
                                   + getState().name());
        if (notifyClientTransactionCallbacks == null)
            notifyClientTransactionCallbacks = new NotifyClientTransactionCallbacks(this);

        SipRequest notify = new SipRequest();
        notify.setMethod("NOTIFY");
        Event event = new Event();
        event.setEventType("refer");
        if (id != null)
            event.setParameter("id", id);
        notify.setEvent(event);
        notify.setBody(body, "message/sipfrag");
        SubscriptionState ss = new SubscriptionState(subscription);
        notify.setSubscriptionState(ss);
        createClientTransaction(notify, notifyClientTransactionCallbacks, null);
    }

    /**
     * Set the server PRACK callbacks. If null, incoming PRACK isn't handled by
     * the dialog.
     */
    public void setServerDialogPRACKCallbacks(
        ServerDialogPRACKCallbacks callbacks) {
        serverPRACKCallbacks = callbacks;
    }

    public ServerDialogPRACKCallbacks getServerDialogPRACKCallbacks() {
        return serverPRACKCallbacks;
    }

    /**
     * Does nothing: incomingWithinDialogPRACK sends the 200 OK after this returns.
     */
    static class DefaultServerDialogPRACKCallbacks
        implements ServerDialogPRACKCallbacks {

        /** does nothing; the dialog sends the 200 OK itself */
        public void incomingPRACK(Dialog dialog,
                                  ServerTransaction prackTransaction, SipResponse ok) {}

        /** does nothing */
        public void PRACKTimeout(Dialog dialog) {}
    }

    /**
     * INVITE and UPDATE get a Contact filled in at send time from the transport actually chosen.
     * Every other request is sent unchanged.
     */
    static class DefaultClientPreSendCallback implements ClientPreSendCallback {
        public boolean preSend(Dialog dialog, ClientTransaction transaction,
                               SipRequest request, TransportInfo ti) {
            String method = request.getMethod();
            if (method.equals("INVITE") || method.equals("UPDATE"))
                return dialog.defaultPreSend(request, ti);
            return true;
        }
    }

    /**
     * Stops all timers of the dialog and of its pending re-INVITE and UPDATE, and drops the
     * role-specific callbacks. openCallbacks stays, so later terminated notifications can still be
     * delivered.
     */
    public void clean() {
        if (reinviteTransaction != null)
            reinviteTransaction.stopTransmissionJob();
        if(updateTransaction != null)
            updateTransaction.stopTransmissionJob();
        stopTransmissionJob();
        stopTimeoutJob();
        stopRemoveDialogJob();
        stopSessionTimerJob();
        serverCallbacks = null;
        clientCallbacks = null;
    }

    /**
     * Only one 2xx retransmission job may run at a time. Callers that may restart it, such as
     * incomingInitialINVITE, stop the old one first.
     */
    public void startTransmissionJob(SipMessage sipMessage, TransportInfo ti, int init_t1, int max_t, int maxRetr) {
        if (transmissionJob != null) {
            throw new IllegalStateException("transmission job already started");
        }
        transmissionJob = new TransmissionJob(sipMessage, ti, init_t1, max_t, maxRetr);
        SipTimer.insert(transmissionJob, init_t1);
    }

    public void stopTransmissionJob() {
        if (transmissionJob != null) {
            SipTimer.remove(transmissionJob);
            transmissionJob = null;
        }
    }

    /**
     * Any earlier ACK-timeout job is cancelled first, so the new delay, in ms, replaces it.
     */
    public void startTimeoutJob(int time) {
        stopTimeoutJob();
        timeoutJob = new DialogTimeoutJob(this);
        SipTimer.insert(timeoutJob, time);
    }

    public void stopTimeoutJob() {
        if (timeoutJob != null) {
            SipTimer.remove(timeoutJob);
            timeoutJob = null;
        }
    }

    /**
     * Replaces any earlier removal job. The job removes the dialog from the table after the delay,
     * in ms.
     */
    public void startRemoveDialogJob(int time) {
        stopRemoveDialogJob();
        removeDialogJob = new RemoveDialogJob(this);
        SipTimer.insert(removeDialogJob, time);
    }

    public void stopRemoveDialogJob() {
        if (removeDialogJob != null) {
            SipTimer.remove(removeDialogJob);
            removeDialogJob = null;
        }
    }

    /**
     * Used by toString before dialogId exists. It derives an id from the initial request and
     * returns null on any failure.
     */
    private DialogId getOpeningDialogId() {
        DialogId did = null;
        try {
            Transaction trn = initialTransaction;
            did = trn == null ? null :
                  new DialogId(trn.getInitialRequest(), isOpenAsServer());
        } catch(Throwable e) { }
        return did;
    }

    public String toString() {
        return toString(false);
    }

    /**
     * Reports the role, id, state with a '*' marker when isIdsEmpty() is false, the reason for the
     * last state change, the pending transaction, the listen points, and optionally the routing
     * targets. Errors while reading transactions are swallowed so logging never throws.
     */
    public String toString(boolean full) {
        StringBuffer sb = new StringBuffer();
        sb.append(isOpenAsClient() ? "Client dialog: " : "Server dialog: ");
        sb.append(dialogId != null ? dialogId : getOpeningDialogId());

        sb.append(" [");
        sb.append(getState().name()).append(isIdsEmpty() ? ' ' : '*');
        sb.append(' ').append(switchStateReason).append("]");

        if (closeCalled)
            sb.append(" closeCalled ");

        try {
            Transaction trn;
            if (state == DialogState.OPENING || state == DialogState.EARLY) {
                sb.append(state == DialogState.OPENING ? " opening"
                          : " early");
                sb.append(isOpenAsClient() ? " client " : " server ");
                trn = initialTransaction;
                if (trn != null)
                    sb.append(trn.getState().name());
            } else if (state == DialogState.MODIFYING) {
                sb.append(" modifying ");
                trn = reinviteTransaction;
                if (trn != null)
                    sb.append(trn.isClientTransaction() ? "client " : "server ").append(trn.getState().name());
            }
        } catch(Throwable e) {
        }
        sb.append(" lps=[");
        for(ListenPoint lp : listenPoints)
            sb.append(lp).append(" ");
        sb.append("]");

        if (full)
            try {
                sb.append(" remote target=").append(remoteTarget);
                if (outboundProxy != null)
                    sb.append(" outbound proxy= ").append(outboundProxy);
            } catch(Throwable e) {
            }
        sb.append(printDebugLog());
        return sb.toString();
    }

    /**
     * Return full information about the dialog.
     */
    public String getFullState() {
        StringBuffer sb = new StringBuffer();
        sb.append(toString()).append("\r\n");
        DialogId did = getDialogId();
        sb.append("did=").append(did).append("\r\n");
        sb.append("callID=").append(did.getCallId()).append("\r\n");
        sb.append("remoteTag=").append(did.getRemoteTag()).append("\r\n");
        sb.append("localTag=").append(did.getLocalTag()).append("\r\n");

        sb.append("remoteCSeq=").append(remoteCSeq).append("\r\n");
        sb.append("localCSeq=").append(localCSeq).append("\r\n");
        sb.append("remoteNA=").append(remoteNA).append("\r\n");
        sb.append("localNA=").append(localNA).append("\r\n");

        if (routeSet == null)
            sb.append("routeSet=<null>\r\n");
        else
            for (int i = 0; i < routeSet.length; i++)
                sb.append("routeSet[").append(i).append("]=").append(
                    routeSet[i]).append("\r\n");

        sb.append("remoteTarget=").append(remoteTarget).append("\r\n");
        sb.append("localTarget=").append(localTarget).append("\r\n");
        Transaction trn = initialTransaction;
        sb.append("initialTransaction=");
        sb
        .append(
            trn != null ? (trn.isClientTransaction() ? "client"
                           : "server") : "null").append("\r\n");
        trn = reinviteTransaction;
        sb.append("reinviteTransaction=");
        sb
        .append(
            trn != null ? (trn.isClientTransaction() ? "client"
                           : "server") : "null").append("\r\n");
        return sb.toString();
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

    /**
     * A configured localTarget is used as is. Otherwise the Contact is built on the given listen
     * point with the user name from From (for requests, fromHeader true) or from To (for
     * responses).
     */
    private void setLocalContact(SipMessage message, ListenPoint lp, boolean fromHeader)
        throws SipException {
        if (lp == null) {
            throw new SipException("ListenPoint did not set");
        }
        Contact localContact;
        if (localTarget != null)
            localContact = localTarget;
        else {
            String userName;
            NameAddress na;
            if (fromHeader) {
                From from = message.getFrom();
                na = from.getNameAddress();
            } else {
                To to = message.getTo();
                na = to.getNameAddress();
            }
            SipURL address = na.getAddress();
            userName = address.getUserName();
            localContact = TransportManager.getLocalContact(lp, userName);
        }
        message.unlock();
        message.setContact(localContact);
    }

    public boolean getRemoteTargetRefreshDisabled() {
        return remoteTargetRefreshDisabled;
    }

    public void setRemoteTargetRefreshDisabled(boolean set) {
        remoteTargetRefreshDisabled = set;
    }

    public boolean getWorkWithDialogTableEnabled() {
        return workWithDialogTableEnabled;
    }

    public void setWorkWithDialogTableEnabled(boolean set) {
        workWithDialogTableEnabled = set;
    }

    /** return all record routes */
    public Route[] getRouteSet() {
        return routeSet;
    }

    /** set a single route (use it like next hop) */
    public void setRouteSet(Route route) throws SipException {
        // Stores one route as the whole route set. fillClientTransactionRequest then sends every
        // request through it, treating it as loose or strict according to its lr parameter.
        routeSet = new Route[] { route };
    }


    /** Set route. */
    public void setRouteSet(Route[] routeSet) throws SipException {
        this.routeSet = routeSet;
    }

    /** true if this dialog was opening as client */
    public void setOpenAsClient(boolean openInClient) {
        this.isOpenAsClient = openInClient;
    }

    /** true if this dialog was opening as server */
    public boolean isOpenAsServer() {
        return !isOpenAsClient;
    }

    /** true if this dialog was opening as client */
    public boolean isOpenAsClient() {
        return isOpenAsClient;
    }

    // ----------- Interface ClientTransactionCallbacks -----------

    /** Handled the same way as response timeout. */
    public void proceedingTimeout(ClientTransaction transaction) {
        responseTimeout(transaction);
    }

    /**
     * Handles a client transaction of this dialog that timed out. During OPENING/EARLY or
     * MODIFYING the dialog terminates, with a substate showing whether a provisional response had
     * arrived. In TERMINATED only a BYE timeout matters, and it delivers a terminated callback
     * that close() asked for.
     */
    public void responseTimeout(ClientTransaction transaction) {
        if (state == DialogState.OPENING || state == DialogState.EARLY) {
            boolean wasProvResponse = transaction.wasResponse();
            // CANCEL is sent only when a provisional response arrived, and only for INVITE
            // transactions.
            if (wasProvResponse && sendCancelOnResponseTimeout && transaction.isInviteTransaction())
                try {
                    transaction.sendCancel();
                } catch (SipException e) {
                    Log.e(TAG,"responseTimeout, sending CANCEL", e);
                }
            DialogSubstate substate;
            if (wasProvResponse)
                substate = DialogSubstate.PROCEEDING_TIMEOUT;
            else
                substate = DialogSubstate.RESPONSE_TIMEOUT;
            setState(DialogState.TERMINATED, substate);
            // The user is told of termination when the user did not close the dialog, or closed it
            // asking for the callback. The flag is cleared so the callback fires once.
            if (!closeCalled || useTerminatedCallbackWhenClose) {
                useTerminatedCallbackWhenClose = false;
                openCallbacks.terminated(this, substate, null, null);
                if (workWithDialogTableEnabled)
                    DialogManager.removeDialog(this);
            }
        } else if (state == DialogState.TERMINATED) {
            if (transaction.getInitialRequest().getMethod().equals("BYE")) {
                // real user callback
                if (useTerminatedCallbackWhenClose) {
                    useTerminatedCallbackWhenClose = false;
                    openCallbacks.terminated(this,
                                             getSwitchStateReason(), null, null);
                    if (workWithDialogTableEnabled)
                        DialogManager.removeDialog(this);
                }
            }
        } else if (state == DialogState.MODIFYING) { // reinvite
            DialogSubstate substate;
            if (transaction.wasResponse())
                substate = DialogSubstate.REINV_PROCEEDING_TIMEOUT;
            else
                substate = DialogSubstate.REINV_RESPONSE_TIMEOUT;

            setState(
                DialogState.TERMINATED,
                transaction.wasResponse() ? DialogSubstate.REINV_PROCEEDING_TIMEOUT
                : DialogSubstate.REINV_RESPONSE_TIMEOUT);
            if (!closeCalled || useTerminatedCallbackWhenClose) {
                useTerminatedCallbackWhenClose = false;
                openCallbacks.terminated(this, substate, null, null);
                if (workWithDialogTableEnabled)
                    DialogManager.removeDialog(this);
            }
        }
    }

    /**
     * A transport error on the initial INVITE or a re-INVITE terminates the dialog. After
     * termination, only a BYE's error delivers the terminated callback that close() asked for.
     */
    public void transportError(ClientTransaction transaction,
                               Throwable error) {
        if (state == DialogState.OPENING || state == DialogState.EARLY) {
            setState(DialogState.TERMINATED, DialogSubstate.TRANSPORT_ERROR);
            if (!closeCalled || useTerminatedCallbackWhenClose) {
                useTerminatedCallbackWhenClose = false;
                openCallbacks.terminated(this,
                                         DialogSubstate.TRANSPORT_ERROR, null, null);
                if (workWithDialogTableEnabled)
                    DialogManager.removeDialog(this);
            }
        } else if (state == DialogState.TERMINATED) {
            if (transaction.getInitialRequest().getMethod().equals("BYE")) {
                // real user callback
                if (useTerminatedCallbackWhenClose) {
                    useTerminatedCallbackWhenClose = false;
                    openCallbacks.terminated(this,
                                             getSwitchStateReason(), null, null);
                    if (workWithDialogTableEnabled)
                        DialogManager.removeDialog(this);
                }
            }
        } else if (state == DialogState.MODIFYING) { // reinvite
            setState(DialogState.TERMINATED,
                     DialogSubstate.TRANSPORT_ERROR);
            if (!closeCalled || useTerminatedCallbackWhenClose) {
                useTerminatedCallbackWhenClose = false;
                openCallbacks.terminated(this,
                                         DialogSubstate.TRANSPORT_ERROR, null, null);
                if (workWithDialogTableEnabled)
                    DialogManager.removeDialog(this);
            }
        }
    }

    /**
     * Copies the dialog state a response to our INVITE defines: peer UPDATE support, the route set
     * from Record-Route, the remote identity and target, and, with setDialogId, the remote tag and
     * table registration. SipExceptions are logged and not thrown.
     */
    public void setClientDialogEnv(SipResponse response, boolean setDialogId) {
        try {
            // Sticky: once any response allows UPDATE, the flag stays true.
            if (!otherSideAllowUPDATE
                && Allow.hasMethod(response.getAllows(), "UPDATE"))
                otherSideAllowUPDATE = true;
            RecordRoute[] recordRoutes = response.getRecordRoutes();
            if (recordRoutes.length == 0)
                routeSet = null;
            else
                routeSet = SipUtil.createRoutes(recordRoutes, false);

            remoteNA = response.getTo().getNameAddress();

            // Without Contact the target falls back to the INVITE's Request-URI. This throws
            // IllegalStateException if the initial transaction was already released.
            Contact contact = response.getContact(true);
            if (contact != null)
                setRemoteTarget(contact.getNameAddress().getAddress());
            else {
                if (response.isStatusCode2xx())
                    Log.e(TAG,"Response to INVITE 2xx, don't contain Contact! (used invite request url)");
                Transaction trn = initialTransaction;
                if (trn == null)
                    throw new IllegalStateException("setClientDialogEnv: initial" +
                                                    " transaction is null");
                setRemoteTarget(trn.getInitialRequest().getRequestURL());
            }

            if (setDialogId) {
                setRemoteParams(response.getTo().getParametersClone());
                dialogId = new DialogId(response, true);
                if (workWithDialogTableEnabled) {
                    // With outgoing forking, a tagless response does not register the dialog, so
                    // only complete ids enter the table.
                    if (outgoingRequestForking) {
                        if (dialogId.getRemoteTag() != null)
                            DialogManager.addDialog(this, dialogId);
                    } else
                        DialogManager.addDialog(this, dialogId);
                }
            }
        } catch (SipException e) {
            Log.e(TAG,"setClientDialogId", e);
        }
    }

    /**
     * Rebuild the initial invite request after authentication response (401, 407)
     * or 422 and start the new transaction. Returns true if the transaction was
     * restarted.
     */
    private boolean rebuildInitialInviteTransaction(ClientTransaction transaction,
            SipResponse response) {
        boolean rebuilt;
        try {
            int code = response.getStatusCode();
            SipRequest originalInvite = transaction.getInitialRequest();
            SipRequest newInvite = null;
            if (code == 401 || code == 407)
                newInvite = rebuildRequestWithAuthentication(
                                originalInvite, 0, response);
            else if (code == 422)
                newInvite = rebuildRequestWithSessionExpires(
                                originalInvite, response);
            if (newInvite == null)
                rebuilt = false;
            else {
                TransportInfo originalTI = transaction.getInitialRequestTI();
                ClientInviteTransaction cit = ClientInviteTransaction.create(newInvite,
                                              originalTI, this, false, this);
                cit.copyTimeoutsFrom(transaction);
                initialTransaction = cit;
                cit.startInitialRequestTransmission();
                rebuilt = true;
            }
        } catch (SipException e) {
            Log.e(TAG,"Can't start initial client invite transaction with Authorization", e);
            rebuilt = false;
        }
        return rebuilt;
    }

    /** Pre-send callback, delegated to the client pre-send callback. */
    public boolean preSend(ClientTransaction transaction, SipRequest request, TransportInfo ti) {
        return clientPreSendCallback.preSend(this, transaction, request, ti);
    }

    /**
     * The Contact is added just before sending so it matches the listen point the transport
     * actually chose. Failures are logged, and the request still goes out.
     */
    public boolean defaultPreSend(SipRequest request, TransportInfo ti) {
        try {
            if (!request.hasContact())
                setLocalContact(request, ti.getCurrentListenPoint(), true);
        } catch (Throwable e) {
            Log.e(TAG,"preSendRequestUpdate", e);
        }
        return true;
    }

    /**
     * Response to a client transaction of the dialog; INVITE and BYE responses
     * are handled, others are only logged.
     */
    public void response(
        ClientTransaction transaction,
        SipResponse response,
        TransportInfo ti) {
        int code = response.getStatusCode();

        String method = null;
        try {
            method = response.getCSeq().getMethod();
        } catch(Throwable e) {
            Log.e(TAG,"can't get response method", e);
        }
        if (Log.isLoggable(TAG, Log.DEBUG))
            Log.d(TAG,method + " response " + code + " " + toString());
        if ("INVITE".equals(method))
            inviteResponse(transaction, response, code, ti);
        else if ("BYE".equals(method))
            byeResponse(transaction, response, code, ti);
        else
            Log.e(TAG,method + " response " + code);
    }

    /**
     * Responses arriving while the dialog is OPEN are ignored.
     */
    private void inviteResponse(ClientTransaction transaction, SipResponse response,
                                     int code, TransportInfo ti) {
        switch (state) {
        case TERMINATED:
            inviteResponseInTerminated(transaction, response, code, ti);
            break;
        case OPENING:
        case EARLY:
            inviteResponseInOpening(transaction, response, code, ti);
            break;
        case MODIFYING:
            inviteResponseInModifying(transaction, response, code, ti);
            break;
        default:
            break;
        }
    }

    /**
     * Provisional responses are ignored. A 401/407 with authentication callbacks is retried with
     * credentials, even though the dialog is already TERMINATED. Any other final response ends the
     * BYE and delivers the pending terminated callback.
     */
    private void byeResponse(ClientTransaction transaction,
                             SipResponse response, int code, TransportInfo ti) {
        if (code < 200)
            return;
        if ((code == 401 || code == 407) && clientAuthenticationCallback != null) {
            try {
                SipRequest originalBYE = transaction.getInitialRequest();
                SipRequest newBYE = rebuildRequestWithAuthentication(originalBYE,
                                    0, response);
                if (newBYE != null) {
                    createClientTransaction(newBYE, this, null);
                    return;
                }
            } catch (SipException e) {
                Log.e(TAG,"Can't start client BYE transaction with Authorization", e);
            }
        }
        // real user callback
        if (useTerminatedCallbackWhenClose) {
            useTerminatedCallbackWhenClose = false;
            openCallbacks.terminated(this, getSwitchStateReason(), null, null);
        }
        if (workWithDialogTableEnabled)
            DialogManager.removeDialog(this);
    }

    private void inviteResponseInOpening(ClientTransaction transaction,
                                         SipResponse response, int code, TransportInfo ti) {
        if (code < 200)
            inviteProvisionalResponseInOpening(transaction, response, code, ti);
        else if (code < 300)
            inviteOkResponseInOpening(transaction, response, code, ti);
        else
            inviteNonOkResponseInOpening(transaction, response, code, ti);
    }

    /**
     * 100 Trying changes nothing. Other 1xx set the dialog environment, and the first one moves
     * OPENING to EARLY.
     */
    private void inviteProvisionalResponseInOpening(ClientTransaction transaction,
            SipResponse response, int code, TransportInfo ti) {
        if (code > 100) {
            if (state == DialogState.OPENING) {
                setClientDialogEnv(response, true);
                setState(DialogState.EARLY, DialogSubstate.RECEIVE_1XX);
            } else { /* state == DialogState.EARLY */
                boolean hasResponseToTag = false;
                try {
                    hasResponseToTag = response.getTo().hasTag();
                } catch (SipException e) {
                    Log.e(TAG,"Can't check if response has to-tag", e);
                }
                // In EARLY, the dialog id is rebuilt only the first time a To-tag appears. Later
                // 1xx refresh routes and target without touching the id.
                if (hasResponseToTag && dialogId.getRemoteTag() == null)
                    setClientDialogEnv(response, true);
                else
                    setClientDialogEnv(response, false);
            }
        }
        // After close(), 1xx are neither PRACKed nor reported, but their body is still saved.
        if (!closeCalled) {
            if (autoSendPRACK) {
                try {
                    // send PRACK only once for each reliable provisional response
                    if (PrackUtil.hasRequire100rel(response)
                        && !PrackUtil.doesPrackSend(this, response)) {
                        SipRequest prack = PrackUtil.buildPRACK(response);
                        if (prackClientTransactionCallbacks == null)
                            prackClientTransactionCallbacks = new PrackClientTransactionCallbacks(this);
                        createClientTransaction(prack, prackClientTransactionCallbacks, null);
                    }
                } catch (Throwable e) {
                    Log.e(TAG,"Can't send (auto) PRACK", e);
                }
            }
            clientCallbacks.provisionalResponse(this, response, ti);
        }
        saveRemoteBody(response);
    }

    /**
     * Handles a 2xx to the initial INVITE: dialog environment, session timer, then either the
     * user's okResponse callback (the user must send the ACK) or, after close(), ACK and BYE sent
     * here.
     */
    private void inviteOkResponseInOpening(ClientTransaction transaction,
                                           SipResponse response, int code, TransportInfo ti) {
        Log.d(TAG,"INVITE OK response in opening (2xx)");
        // The id is rebuilt when none exists or when the 2xx comes from another branch. Example:
        // the early dialog has remote tag a, a forked 2xx has tag b, so setDid is true and the
        // dialog switches to b.
        boolean setDid = dialogId == null || !dialogId.hasRemoteTag();
        try {
            if (dialogId != null && dialogId.hasRemoteTag())
                setDid = !dialogId.getRemoteTag().equals(response.getTo().getTag());
        } catch (SipException se) {
            Log.e(TAG,"can't check if remote tag is changed", se);
        }
        setClientDialogEnv(response, setDid);
        if (supportedSessionTimer)
            sessionTimer_clientReceiveOK(response);
        // When close() came first, the dialog ACKs the 2xx itself, then sends BYE, and leaves the
        // table after 10000 ms.
        if (!closeCalled) {
            clientCallbacks.okResponse(this, response, ti);
            saveRemoteBody(response);
        } else {
            // close() was called before the OK response was received.
            try {
                sendACK(null);
                sendBYE();
                setState(DialogState.TERMINATED, DialogSubstate.CALLED_CLOSE);
                if (workWithDialogTableEnabled)
                    startRemoveDialogJob(10000);
            } catch (SipException e) {
                Log.e(TAG,"ok after call close(), sending ACK, BYE: ", e);
            }
        }
    }

    /**
     * A 401/407 with authentication callbacks, or a 422 with session timer support, restarts the
     * INVITE when a request can be rebuilt. Otherwise the dialog terminates with RECEIVE_NON_OK
     * and the response is passed to the user.
     */
    private void inviteNonOkResponseInOpening(ClientTransaction transaction,
            SipResponse response, int code, TransportInfo ti) {
        Log.d(TAG,"INVITE non OK response in opening (>300)");
        if ((code == 401 || code == 407) && clientAuthenticationCallback != null && !closeCalled
            && rebuildInitialInviteTransaction(transaction, response)) {
            // The rebuilt INVITE uses the next sequence number (rebuildRequestWithSessionExpires
            // adds one to the CSeq), so localCSeq advances to keep later requests above it.
            localCSeq++;
        } else if (code == 422 && supportedSessionTimer
                   && rebuildInitialInviteTransaction(transaction, response)) {
            localCSeq++;
        } else {
            setState(DialogState.TERMINATED, DialogSubstate.RECEIVE_NON_OK);
            Log.d(TAG,"set State TERMINATED, reason=received response: " + code
                  + " closeCalled=" + closeCalled + " callback="
                  + useTerminatedCallbackWhenClose);
            if (!closeCalled || useTerminatedCallbackWhenClose) {
                useTerminatedCallbackWhenClose = false;
                openCallbacks.terminated(this,
                                         DialogSubstate.RECEIVE_NON_OK, response, ti);
            }
            if (workWithDialogTableEnabled)
                DialogManager.removeDialog(this);
        }
    }

    /**
     * Late final responses after termination only deliver the terminated callback that close()
     * asked for, and remove the dialog.
     */
    private void inviteResponseInTerminated(ClientTransaction transaction,
                                            SipResponse response, int code, TransportInfo ti) {
        if (code < 200)
            return;
        // real user callback
        if (useTerminatedCallbackWhenClose) {
            useTerminatedCallbackWhenClose = false;
            openCallbacks.terminated(this, getSwitchStateReason(), null, null);
        }
        if (workWithDialogTableEnabled)
            DialogManager.removeDialog(this);
    }

    /**
     * Handles the final response to our re-INVITE. A 2xx refreshes target and session timer and is
     * ACKed here when it answers our own refresh; otherwise the user gets reinviteOkResponse and
     * must call sendReinviteACK. A failure returns the dialog to OPEN unless it is retried with
     * credentials.
     */
    private void inviteResponseInModifying(ClientTransaction transaction,
                                           SipResponse response, int code, TransportInfo ti) {
        if (code >= 200 && code < 300) {
            long cseq;
            // update remoteTarget from OK response
            try {
                Contact contact = response.getContact(true);
                if (contact != null && !remoteTargetRefreshDisabled) {
                    setRemoteTarget(contact.getNameAddress().getAddress());
                }
            } catch (SipException e) {
                Log.e(TAG,"Can't update remoteTarget using received reInvite response", e);
            }
            if (supportedSessionTimer)
                sessionTimer_clientReceiveOK(response);
            try {
                cseq = response.getCSeq().getSequenceNumber();
            } catch (SipException e) {
                Log.e(TAG,"Can't get cseq from reinvite response", e);
                return;
            }
            // reinvite sent by session timer
            if (lastSessionTimerReinviteCSeq == cseq && lastRefresher) {
                // session timer reinvite: send the ACK ourselves
                try {
                    sendReinviteACK(null, null);
                } catch (SipException e) {
                    Log.e(TAG,"Can't send ACK, after receiving reinvite OK");
                }
            } else if (!closeCalled) {
                openCallbacks.reinviteOkResponse(this, true, response, ti);
            }
            saveRemoteBody(response);
            if (closeCalled) {
                try {
                    sendReinviteACK(null, null);
                    sendBYE();
                    setState(DialogState.TERMINATED,
                             DialogSubstate.CALLED_CLOSE);
                    if (workWithDialogTableEnabled)
                        startRemoveDialogJob(10000);
                } catch (SipException e) {
                    Log.e(TAG,"close() during reinvite, send ACK, BYE", e);
                }
            }
        } else if (code >= 300) {
            boolean transactionRebuilt;
            if ((code == 401 || code == 407) && clientAuthenticationCallback != null) {
                transactionRebuilt = false;
                try {
                    SipRequest originalInvite = transaction.getInitialRequest();
                    SipRequest newInvite = rebuildRequestWithAuthentication(
                                               originalInvite, 0, response);
                    if (newInvite != null) {
                        TransportInfo originalTI = transaction
                                                   .getInitialRequestTI();

                        ClientInviteTransaction cit = ClientInviteTransaction.create(newInvite,
                                                      originalTI, this, false, this);
                        cit.copyTimeoutsFrom(transaction);
                        reinviteTransaction = cit;
                        // The recorded refresh CSeq follows the rebuilt request, so its response
                        // is still recognised as the timer's own.
                        if (lastSessionTimerReinviteCSeq == originalInvite
                            .getCSeq().getSequenceNumber())
                            lastSessionTimerReinviteCSeq = newInvite.getCSeq()
                                                           .getSequenceNumber();
                        cit.startInitialRequestTransmission();
                        transactionRebuilt = true;
                    }
                } catch (SipException e) {
                    Log.e(TAG,
                          "Can't start client reinvite transaction with Authorization", e);
                }
                if (transactionRebuilt) {
                    localCSeq++;
                    return;
                }
            }

            // A non-2xx to a re-INVITE keeps the dialog. Only the modification failed, so the
            // dialog returns to OPEN.
            setState(DialogState.OPEN, DialogSubstate.RECEIVE_REINV_NON_OK);
            long cseq;
            try {
                cseq = response.getCSeq().getSequenceNumber();
            } catch (SipException e) {
                Log.e(TAG,"Cant' get cseq from reinvite response", e);
                return;
            }
            // reinvite sent by session timer
            if (lastSessionTimerReinviteCSeq == cseq && lastRefresher) {
                // 491 means both sides re-INVITEd at once. The refresh is retried 3 seconds later
                // if enough session time is left.
                if (code == 491) {
                    Log.w(TAG,"response 491 to our reinvite \"glare\"");
                    sessionTimerTrySendReinviteLater();
                } else
                    Log.e(TAG,"SessionTimer - received bad response to our reinvite: "
                          + code + " " + response.toString());
            } else if (!closeCalled) {
                openCallbacks.reinviteFail(this, true,
                                           ReinviteFail.RECEIVE_NON_OK, response, ti);
                if (cleanTransactions) {
                    if (Log.isLoggable(TAG, Log.DEBUG))
                        Log.d(TAG,"Released (client) reinvite transaction "
                              + toString());
                    this.reinviteTransaction = null;
                }
            }

            // A pending close() is completed now that the re-INVITE is resolved.
            if (closeCalled) {
                sendBYE();
                setState(DialogState.TERMINATED, DialogSubstate.CALLED_CLOSE);
                if (workWithDialogTableEnabled)
                    startRemoveDialogJob(10000);
            }
        }
    }

    // ------------- ServerTransactionCallbacks interface ---------------------

    public void incomingCancel(ServerTransaction transaction, SipMessage cancel, TransportInfo ti) {
        if (state == DialogState.OPENING || state == DialogState.EARLY) {
            if (isOpenAsClient()) {
                Log
                .w(TAG,"CANCEL for client initial transaction! (Ignored)");
                return;
            }
            ServerInviteTransaction sit = (ServerInviteTransaction) initialTransaction;
            if (sit == null) {
                Log.w(TAG,"CANCEL, initialTransaction is null(Ignored)");
                return;
            } else {
                if (sit.getState().ordinal() >= TransactionState.COMPLETED
                    .ordinal()) {
                    Log.d(TAG,
                          "Incoming CANCEL ignored (final response is already send)");
                    return;
                }
                try {
                    String s = null;
                    if (dialogId != null) {
                        s = dialogId.getLocalTag();
                    }
                    SipResponse response = SipUtil.createResponse(
                                               sit.getInitialRequest(), 487, "Request terminated", s);
                    sit.sendResponse(response);
                } catch (SipException e) {
                    Log.e(TAG,"Can't send response 487 (request canceled)", e);
                    return;
                }
                if (Log.isLoggable(TAG, Log.DEBUG))
                    Log.d(TAG,
                          "incoming CANCEL accepted, automatically generated, and sent 487 response");
                setState(DialogState.TERMINATED, DialogSubstate.CANCELED);
                if (!closeCalled || useTerminatedCallbackWhenClose) {
                    useTerminatedCallbackWhenClose = false;
                    openCallbacks.terminated(this, DialogSubstate.CANCELED, cancel, ti);
                    if (workWithDialogTableEnabled)
                        DialogManager.removeDialog(this);
                }
                return;
            }
        } else if (state == DialogState.MODIFYING) {
            if (transaction != reinviteTransaction) {
                Log
                .d(TAG,
                   "incoming CANCEL in MODIFYING state but not for reinvite transaction. (???)");
                return;
            }
            ServerInviteTransaction reinviteServerTransaction = (ServerInviteTransaction) reinviteTransaction;
            if (reinviteServerTransaction.getState().ordinal() >= TransactionState.COMPLETED
                .ordinal()) {
                Log
                .d(TAG,
                   "Reinvite: Incoming CANCEL ignored (final response is already send)");
                return;
            }

            try {
                SipResponse response = SipUtil
                                       .createResponse(reinviteServerTransaction
                                                       .getInitialRequest(),
                                                       487,
                                                       "Request terminated", null);
                reinviteServerTransaction.sendResponse(response);
            } catch (SipException e) {
                Log.e(TAG,
                      "Reinvite: Can't send response 487 (request canceled)", e);
                return;
            }
            Log
            .d(TAG,
               "Reinvite: incoming CANCEL accepted, automatically generated, and sent 487 response");
            setState(DialogState.OPEN, DialogSubstate.CANCELED);
            openCallbacks.reinviteFail(this, true,
                                       ReinviteFail.CANCELED, cancel, ti);
            return;
        }
        return;
    }

    /**
     * A server transaction failing while the dialog is being set up or modified ends the dialog.
     * In OPEN or TERMINATED it is ignored.
     */
    public void transportError(ServerTransaction transaction, Throwable error) {
        if (state == DialogState.OPENING || state == DialogState.EARLY
            || state == DialogState.MODIFYING) {
            setState(DialogState.TERMINATED, DialogSubstate.TRANSPORT_ERROR);
            if (workWithDialogTableEnabled)
                DialogManager.removeDialog(this);
            if (!closeCalled || useTerminatedCallbackWhenClose) {
                useTerminatedCallbackWhenClose = false;
                openCallbacks.terminated(this, DialogSubstate.TRANSPORT_ERROR, null, null);
            }
        }
    }

    // ----- Interface ServerInviteTransactionCallbacks -----------

    // Ack timeout for our final response
    public void ackTimeout(ServerInviteTransaction transaction) {
        if (this.state == DialogState.OPEN
            || this.state == DialogState.MODIFYING) {
            sendBYE();
            setState(DialogState.TERMINATED, DialogSubstate.REINV_ACK_TIMEOUT);
            if (workWithDialogTableEnabled)
                DialogManager.removeDialog(this);
            if (!closeCalled || useTerminatedCallbackWhenClose) {
                useTerminatedCallbackWhenClose = false;
                openCallbacks.terminated(this,
                                         DialogSubstate.REINV_ACK_TIMEOUT, null, null);
            }
        } else {
            Log.d(TAG,"Ack timeout to our final response 3xx-7xx (ignored)");
        }
    }

    // ===== Interface MessageCallbacks.

    public synchronized void incomingMessage(SipMessage msg, TransportInfo ti)
        throws SipException {
        boolean processedWithDialog =
            msg.isRequest() ?
            incomingWithinDialogRequest((SipRequest) msg, ti) :
            incomingWithinDialogResponse((SipResponse) msg, ti);
        // messages not handled by the dialog go to the user
        if (!processedWithDialog && state != DialogState.TERMINATED) {
            openCallbacks.incomingMessage(this, msg, ti);
        }
    }

    private boolean incomingWithinDialogRequest(SipRequest request,
            TransportInfo ti) throws SipException {
        // take max sequence number for the dialog
        remoteCSeq = Math.max(remoteCSeq, request.getCSeq().getSequenceNumber());
        String method = request.getMethod();

        // Each method is handled here only while its treatment bit is set. Otherwise, and for
        // methods not listed, false sends the request to the user.
        if (method.equals("BYE") && isTreatment(TREATMENT_BYE))
            return incomingWithinDialogBYE(request, ti);
        else if (method.equals("INVITE") && isTreatment(TREATMENT_INVITE))
            return incomingWithinDialogINVITE(request, ti);
        else if (method.equals("ACK") && isTreatment(TREATMENT_ACK))
            return incomingWithinDialogACK(request, ti);
        else if (method.equals("CANCEL") && isTreatment(TREATMENT_CANCEL))
            return incomingWithinDialogCANCEL(request, ti);
        else if (method.equals("NOTIFY") && isTreatment(TREATMENT_REFER))
            return incomingWithinDialogNOTIFY(request, ti);
        else if (method.equals("SUBSCRIBE") && isTreatment(TREATMENT_REFER))
            return incomingWithinDialogSUBSCRIBE(request, ti);
        else if (method.equals("REFER") && isTreatment(TREATMENT_REFER))
            return incomingWithinDialogREFER(request, ti);
        else if (method.equals("PRACK") && isTreatment(TREATMENT_PRACK))
            return incomingWithinDialogPRACK(request, ti);
        else if (method.equals("UPDATE") && isTreatment(TREATMENT_UPDATE))
            return incomingWithinDialogUPDATE(request, ti);

        return false;
    }

    /**
     * A BYE whose transaction already exists is a retransmission: it gets no new 200 here, and in
     * TERMINATED nothing else happens. A new BYE is answered 200 OK. Either way the dialog
     * terminates, leaves the table and reports RECEIVE_BYE.
     */
    private boolean incomingWithinDialogBYE(SipRequest request, TransportInfo ti)
        throws SipException {
        ServerTransaction serverTransaction = new ServerTransaction(request,
                                              ti, null);
        if (TransactionManager.addTransaction(serverTransaction) != null) {
            Log
            .e(TAG,
               "incomingBYE: transaction with such id, already exists:"
               + serverTransaction.getTransactionId());
            if (state == DialogState.TERMINATED)
                return true;
            setState(DialogState.TERMINATED, DialogSubstate.RECEIVE_BYE);
        } else {
            setState(DialogState.TERMINATED, DialogSubstate.RECEIVE_BYE);
            SipResponse ok = SipUtil.createResponse(request, 200, "OK", null);
            serverTransaction.sendResponse(ok);
        }

        if (workWithDialogTableEnabled)
            DialogManager.removeDialog(this);
        if (!closeCalled || useTerminatedCallbackWhenClose) {
            useTerminatedCallbackWhenClose = false;
            openCallbacks.terminated(this,
                                     DialogSubstate.RECEIVE_BYE, request, serverTransaction.getInitialRequestTI());
        }
        return true;
    }

    /**
     * On the UAS side, an INVITE with the initial INVITE's CSeq is a copy of the initial request.
     * On the UAC side, our own INVITE coming back during setup is an error. Everything else is a
     * re-INVITE.
     */
    private boolean incomingWithinDialogINVITE(SipRequest request,
            TransportInfo ti) throws SipException {
        long cseq = request.getCSeq().getSequenceNumber();
        if (isOpenAsServer()) {
            // same CSeq as the initial INVITE
            Transaction trn = initialTransaction;
            if (trn != null
                && trn.getInitialRequest().getCSeq().getSequenceNumber() == cseq)
                return incomingInitialINVITE(request, ti);
        }

        // if dialog in opening state, and we are client, then our own INVITE
        // returned to us - error.
        if (isOpenAsClient()
            && (state == DialogState.OPENING || state == DialogState.EARLY)) {
            Transaction trn = initialTransaction;
            if (trn != null
                && trn.getInitialRequest().getCSeq().getSequenceNumber() == cseq)
                throw new SipException(
                    "INVITE send by client dialog returns to the same dialog:"
                    + this.toString() + "\n"
                    + request.toShortString(true));
        }
        return incomingReINVITE(request, ti);
    }

    /**
     * An exact retransmission is ignored, so is a copy arriving before the final response. A
     * same-CSeq INVITE on another transaction gets the stored final response resent with its own
     * Via headers.
     */
    private boolean incomingInitialINVITE(SipRequest request, TransportInfo ti)
        throws SipException {
        ServerInviteTransaction sit = (ServerInviteTransaction) initialTransaction;
        if (sit == null) {
            Log
            .d(TAG,
               "incomingInitialINVITE: ignored because initialTransaction is null");
            return true;
        }

        SipRequest initialInvite = sit.getInitialRequest();
        boolean isRetrans = equalsInvite(initialInvite, request);
        if (isRetrans) {
            Log.d(TAG,"incomingInitialINVITE: retransmission ignored");
            return true;
        }

        if (sit.getFinalResponse() == null) {
            Log
            .d(TAG,
               "incomingInitialINVITE: retransmission ignored, because final response doesn't send");
            return true;
        }
        // same INVITE with different transaction id: resend the final
        // response with the Vias of the new request
        Log
        .d(TAG,
           "incomingInitialINVITE: the same Call-ID/CSeq as was in initial "
           + "INVITE, but different transactionId");
        stopTransmissionJob();
        SipResponse ok = sit.getFinalResponse();
        TransportInfo ti2xx = sit.getFinalResponseTI();
        ok.unlock();
        ok.setVias(request.getVias());
        TransportManager.sendResponse(ok, sit.getInitialRequestTI(), ti2xx,
                                      2);
        if (ti2xx.isNotReliable()) {
            // Retransmission restarts for the new copy with 9 retransmissions instead of the 11
            // used for the first send of the 2xx.
            startTransmissionJob(ok, ti2xx, 500, 4000, 9);
        }
        return true;
    }

    /**
     * Two INVITEs count as the same request when Call-ID, CSeq number, From/To tags, method, top
     * Via host (case-insensitive), port and branch, and the Request-URI reduced by urlToString all
     * match.
     */
    private static boolean equalsInvite(SipRequest r1, SipRequest r2) throws SipException {
        boolean equals =
            r1.getCallId().equals(r2.getCallId())
            && r1.getCSeq().getSequenceNumber() == r2.getCSeq()
            .getSequenceNumber()
            && equalsStr(r1.getFrom().getTag(), r2.getFrom().getTag())
            && equalsStr(r1.getTo().getTag(), r2.getTo().getTag());
        if (!equals)
            return false;
        equals = r1.getMethod().equals(r2.getMethod());
        if (!equals)
            return false;
        Via v1 = r1.getVia(true);
        Via v2 = r2.getVia(true);
        equals = v1.getHost().toLowerCase().equals(v2.getHost().toLowerCase());
        if (!equals)
            return false;
        equals = v1.getPort() == v2.getPort();
        if (!equals)
            return false;
        equals = equalsStr(v1.getBranch(), v2.getBranch());
        if (!equals)
            return false;
        String u1 = urlToString(r1.getRequestURL());
        String u2 = urlToString(r2.getRequestURL());
        return u1.equals(u2);
    }

    private static boolean equalsStr(String tag1, String tag2) {
        return tag1 == null ? tag2 == null : tag1.equals(tag2);
    }

    /**
     * Reduces a URL to protocol, user, lower-cased host and port, dropping parameters. Example:
     * protocol sip, user U, host HOST, port 5080 with a transport parameter gives
     * "sip:U@host:5080".
     */
    private static String urlToString(SipURL url) throws SipException {
        StringBuffer sb = new StringBuffer();
        if (url.hasProtocol())
            sb.append(url.getProtocol()).append(':');
        if (url.hasUserName())
            sb.append(url.getUserName()).append('@');
        sb.append(url.getHost().toLowerCase());
        if (url.hasPort())
            sb.append(':').append(url.getPort());
        return sb.toString();
    }

    /**
     * A CSeq at or below the pending server re-INVITE's is a retransmission and is ignored.
     * Otherwise a server transaction is created: outside OPEN it gets 481 (TERMINATED) or 491
     * (pending). In OPEN the dialog goes MODIFYING, sends 100 Trying, refreshes the target and
     * calls reinviteRequest.
     */
    private boolean incomingReINVITE(SipRequest request, TransportInfo ti)
        throws SipException {
        Transaction trn = reinviteTransaction;
        long currCSeq = request.getCSeq().getSequenceNumber();

        if (trn != null && trn.isServerTransaction()) {
            long prevCSeq = trn.getInitialRequest().getCSeq().getSequenceNumber();
            if (currCSeq <= prevCSeq) {
                Log.d(TAG,"Retransmission of incoming reINVITE, ignored CSeq="
                      + currCSeq);
                return true;
            }
        }

        ServerInviteTransaction sit = new ServerInviteTransaction(request, ti, null);
        if (TransactionManager.addTransaction(sit) != null) {
            Log
            .e(TAG,
               "Create server reInvite transaction - "
               + "transaction with such id already exists:"
               + sit);
            return true;
        }

        // Recorded before the state check, so even a re-INVITE rejected with 491 or 481 becomes
        // the CSeq that incoming ACKs must match.
        lastReceivedInviteCSeq = currCSeq;
        sit.setCallbacks(this);
        if (this.state != DialogState.OPEN) {
            Log
            .d(TAG,
               "incoming reINVITE in state:" + getState().name()
               + " - send 491 Request pending");
            try {
                SipResponse response;
                if (this.state == DialogState.TERMINATED) {
                    response = SipUtil.createResponse(request, 481, "Call Does Not Exist", null);
                    response.setWarning(new Warning(399, "mv", "dialog is terminated"));
                } else
                    response = SipUtil.createResponse(request, 491, "Request Pending", null);
                sit.sendResponse(response);
            } catch (SipException e) {
                Log.e(TAG,"Can't send 491 (Request pending) to reinvite", e);
            }

        } else {
            reinviteTransaction = sit;
            setState(DialogState.MODIFYING, DialogSubstate.RECEIVE_REINV);
            try {
                SipResponse trying = SipUtil.createResponse(request, 100, "Trying", null);
                sit.sendResponse(trying);
            } catch (SipException e) {
                Log.e(TAG,"Can't send 100 (Trying) to reinvite");
            }

            // update remoteTarget from reinvite request
            try {
                Contact contact = request.getContact(true);
                if (contact != null && !remoteTargetRefreshDisabled) {
                    setRemoteTarget(contact.getNameAddress().getAddress());
                }
            } catch (SipException e) {
                Log.e(TAG,
                      "Can't update remoteTarget using incoming ReInvite", e);
            }
            Log.d(TAG,"incoming reinvite, callback reinviteRequest");
            openCallbacks.reinviteRequest(this, true, request, ti);
            saveRemoteBody(request);
        }
        return true;
    }

    /**
     * Only an ACK matching the last received INVITE's CSeq is used: during setup it completes the
     * initial INVITE, and in MODIFYING it completes the re-INVITE. Other ACKs are swallowed and
     * return true, so they never reach the user.
     */
    private boolean incomingWithinDialogACK(SipRequest request, TransportInfo ti)
        throws SipException {
        long ackCSeq = request.getCSeq().getSequenceNumber();

        if (ackCSeq != lastReceivedInviteCSeq) {
            if (Log.isLoggable(TAG, Log.WARN))
                Log.w(TAG,"No (RE)INVITE for incoming ACK CSeq=" + ackCSeq
                      + " lastReceivedInviteCSeq=" + lastReceivedInviteCSeq);
            return true;
        }

        if (isOpenAsServer()
            && (state == DialogState.OPENING || state == DialogState.EARLY))
            incomingACKtoInitialINVITE(request, ti);
        else if (state == DialogState.MODIFYING)
            incomingACKtoReINVITE(request, ti);
        else if (Log.isLoggable(TAG, Log.WARN))
            Log.w(TAG,"ACK retransmission ignored");

        return true;
    }

    /**
     * Stops the 2xx retransmission and ACK-timeout jobs. Normally the dialog opens and the user
     * gets ack. If close() came first, the dialog opens only so BYE can be sent, and then
     * terminates.
     */
    private void incomingACKtoInitialINVITE(SipRequest ack, TransportInfo ti)
        throws SipException {
        stopTransmissionJob();
        stopTimeoutJob();

        if (!closeCalled) {
            setState(DialogState.OPEN, DialogSubstate.RECEIVE_ACK);
            serverCallbacks.ack(this, ack, ti);
            saveRemoteBody(ack);
        } // close is called before receiving ACK
        else {
            setState(DialogState.OPEN, DialogSubstate.RECEIVE_ACK);
            sendBYE();
            setState(DialogState.TERMINATED, DialogSubstate.CALLED_CLOSE);
            if (workWithDialogTableEnabled)
                DialogManager.removeDialog(this);
        }
    }

    /**
     * Stops retransmission and timeout of the re-INVITE's 2xx, returns to OPEN, and reports the
     * ACK.
     */
    private void incomingACKtoReINVITE(SipRequest ack, TransportInfo ti)
        throws SipException {
        stopTransmissionJob();
        stopTimeoutJob();
        setState(DialogState.OPEN, DialogSubstate.RECEIVE_REINV_ACK);
        openCallbacks.reinviteAck(this, ack, ti);
        saveRemoteBody(ack);
    }

    /**
     * A CANCEL that reaches the dialog, rather than a pending INVITE transaction, arrived too
     * late. It gets a 200 sent straight through TransportManager with the CANCEL's own Vias, and
     * nothing is cancelled.
     */
    private boolean incomingWithinDialogCANCEL(SipRequest request,
            TransportInfo ti) throws SipException {
        // too late - send 200 OK for the cancel
        SipResponse response = SipUtil.createResponse(request, 200, "OK", null);
        response.setVias(request.getVias());
        if (ti.isStream() || Transaction.getUseAlwaisContentLength()) {
            response.forceContentLength();
        }
        TransportInfo viaResponseTI = TransportManager.createResponseTI(
                                          request, ti);
        TransportManager.sendResponse(response, ti, viaResponseTI,
                                      2);
        Log
        .d(TAG,
           "incoming withing dialog cancel - ignored (it's too late)");
        return true;
    }

    /**
     * Only refer-event NOTIFYs are handled. Other events go to the user.
     */
    private boolean incomingWithinDialogNOTIFY(SipRequest notify,
            TransportInfo ti) throws SipException {
        if ("refer".equalsIgnoreCase(notify.getEvent(true).getEventType()))
            return incomingWithinDialogNOTIFY_REFER(notify, ti);
        return false;
    }

    /** server transaction callbacks that do nothing */
    static class ServerTransactionCallbacksImpl
        implements ServerTransactionCallbacks {
        public void incomingCancel(ServerTransaction serverTransaction, SipMessage cancel, TransportInfo ti) {
        }

        public void transportError(ServerTransaction serverTransaction,
                                   Throwable error) {
        }

    }

    /**
     * A retransmitted NOTIFY is fed to its existing transaction. A new one is given to
     * clientReferCallbacks with the event id, and the dialog sends no response itself.
     */
    private boolean incomingWithinDialogNOTIFY_REFER(SipRequest notify,
            TransportInfo ti) throws SipException {
        if (clientReferCallbacks == null)
            return false;

        ServerTransaction notifyServerTransaction = new ServerTransaction(
            notify, ti, null);
        Transaction existedTransaction = TransactionManager.addTransaction(
                                             notifyServerTransaction);
        if (existedTransaction != null) {
            Log.d(TAG,"notify eaten by existen transaction");
            existedTransaction.incomingMessage(notify, ti);
        } else {
            Log
            .d(TAG,
               "created new notify server transaction:" + notifyServerTransaction);
            notifyServerTransaction.setCallbacks(serverTrnCallbacks);
            String id = ReferUtil.getIdByEvent(notify);
            clientReferCallbacks.referIncomingNotify(this, id,
                    notifyServerTransaction);
        }
        return true;
    }

    private boolean incomingWithinDialogSUBSCRIBE(SipRequest subscribe,
            TransportInfo ti) throws SipException {
        if ("refer".equalsIgnoreCase(subscribe.getEvent(true).getEventType()))
            return incomingWithinDialogSUBSCRIBE_REFER(subscribe, ti);
        return false;
    }

    /**
     * A refer SUBSCRIBE is always answered 200 OK here. When Expires is 0 the user is told to stop
     * sending NOTIFYs for that event id; otherwise nothing more happens.
     */
    private boolean incomingWithinDialogSUBSCRIBE_REFER(SipRequest request,
            TransportInfo ti) throws SipException {
        if (serverReferCallbacks == null)
            return false;

        ServerTransaction subscribeServerTransaction = new ServerTransaction(
            request, ti, null);
        Transaction existedTransaction = TransactionManager.addTransaction(
                                             subscribeServerTransaction);
        if (existedTransaction != null) {
            Log.d(TAG,"subscribe refer eaten by existen transaction");
            existedTransaction.incomingMessage(request, ti);
            return true;
        }

        Log
        .d(TAG, "created new subscribe refer server transaction:"
           + subscribeServerTransaction);
        subscribeServerTransaction.setCallbacks(this);
        SipResponse ok = SipUtil.createResponse(request, 200, "OK", null);
        subscribeServerTransaction.sendResponse(ok);

        // expires: 0 - unsubscribe
        Expires expires = request.getExpires();
        if (expires == null || expires.getExpires() != 0)
            return true;
        String id = ReferUtil.getIdByEvent(request);
        serverReferCallbacks.referStopToSendNotify(this, id, "unsubscribe",
                request, ti);

        return true;
    }

    /**
     * New REFER within dialog. A retransmission goes to the existing
     * transaction, a new REFER goes to the callbacks.
     */
    private boolean incomingWithinDialogREFER(SipRequest request,
            TransportInfo ti) throws SipException {
        if (serverReferCallbacks == null)
            return false;

        ServerTransaction st = new ServerTransaction(request, ti, null);
        Transaction existedTransaction = TransactionManager.addTransaction(st);
        if (existedTransaction != null) {
            existedTransaction.incomingMessage(request, ti);
        } else {
            String id = ReferUtil.getIdByCSeq(st);
            serverReferCallbacks.referIncomingTransaction(this, id, st);
        }

        return true;
    }

    /**
     * The PRACK is removed from the unacknowledged list first. The callbacks may then change the
     * prepared 200 OK before it is sent.
     */
    private boolean incomingWithinDialogPRACK(SipRequest prack,
            TransportInfo ti) throws SipException {
        if (serverPRACKCallbacks == null)
            return false;

        ServerTransaction st = new ServerTransaction(prack, ti, this);
        PrackUtil.removeFromUnack(this, prack);
        SipResponse ok = SipUtil.createResponse(prack, 200, "OK", null);
        serverPRACKCallbacks.incomingPRACK(this, st, ok);
        st.sendResponse(ok);
        return true;
    }

    /**
     * A new UPDATE is refused in order: 488 when UPDATE is not allowed, 481 after termination, 500
     * with Retry-After or 491 while an earlier UPDATE we received or sent is pending, and 491
     * during a re-INVITE. Otherwise it refreshes the target and reaches the user through
     * reinviteRequest with false, and sendUpdateResponse answers it.
     */
    private boolean incomingWithinDialogUPDATE(SipRequest update,
            TransportInfo ti) throws SipException {
        ServerTransaction updTrn = new ServerTransaction(update, ti, serverTrnCallbacks);
        Transaction existedTransaction = TransactionManager.addTransaction(updTrn);
        if (existedTransaction != null) {
            existedTransaction.incomingMessage(update, ti);
            return true;
        }
        if (!allowUPDATE) {
            try {
                SipResponse notAcceptableHere = SipUtil.createResponse(update,
                                                488);
                updTrn.sendResponse(notAcceptableHere);
            } catch (SipException e) {
                Log.e(TAG,"Can't sent 488 for UPDATE", e);
            }
            return true;
        }
        if (state == DialogState.TERMINATED) {
            try {
                SipResponse response = SipUtil.createResponse(update, 481, "Call Does Not Exist", null);
                response.setWarning(new Warning(399, "mv", "dialog is terminated"));
                updTrn.sendResponse(response);
            } catch (SipException e) {
                Log.e(TAG,"Can't send 481 for UPDATE", e);
            }
            return true;
        }
        // update transaction is active.
        if (updateTransaction != null
            && updateTransaction.getState().ordinal() < TransactionState.COMPLETED.ordinal()) {
            try {
                SipResponse response;
                if (updateTransaction.isServerTransaction()) {
                    response = SipUtil.createResponse(update, 500);
                    response.setWarning(new Warning(399, "mv",
                                                    "received new UPDATE, before we answer to previous one"));
                    // The Retry-After delay is a random value from SipUtil.nextRandomInt(11), so
                    // both sides do not retry at the same moment.
                    long delaySeconds = SipUtil.nextRandomInt(11);
                    response.setRetryAfter(new RetryAfter(delaySeconds));
                } else {
                    response = SipUtil.createResponse(update, 491);
                    response.setWarning(new Warning(399, "mv",
                                                    "received new UPDATE, before receive answer to sent previous one"));
                }
                updTrn.sendResponse(response);
            } catch (SipException e) {
                Log.e(TAG,"Exception send response, when previous UPDATE isn't completed", e);
            }
            return true;
        }
        // previous update is completed
        updateTransaction = updTrn;

        if (state == DialogState.MODIFYING) {
            try {
                SipResponse response = SipUtil.createResponse(update, 491);
                response.setWarning(new Warning(399, "mv",
                                                "received UPDATE during reINVITing"));
                updTrn.sendResponse(response);
            } catch (SipException e) {
                Log.e(TAG,"Can't send UPDATE response during reinviting", e);
            }
            return true;
        }

        // update remoteTarget from UPDATE request
        try {
            Contact contact = update.getContact(true);
            if (contact != null && !remoteTargetRefreshDisabled) {
                setRemoteTarget(contact.getNameAddress().getAddress());
            }
        } catch (SipException e) {
            Log.e(TAG,"Can't update remoteTarget using incoming UPDATE", e);
        }
        Log.d(TAG,"incoming UPDATE, callback reinviteRequest");
        openCallbacks.reinviteRequest(this, false, update, ti);
        saveRemoteBody(update);
        return true;
    }

    /**
     * Responses arriving here are retransmitted 2xx to an INVITE we already ACKed. The queued ACK
     * with that CSeq is resent. Responses to other methods are dropped, and true keeps all of them
     * from the user.
     */
    private boolean incomingWithinDialogResponse(SipResponse response,
            TransportInfo ti) throws SipException {
        CSeq cseq = response.getCSeq();
        String method = cseq.getMethod();
        if (!method.equals("INVITE")) {
            Log.d(TAG,"response within dialog to method: " + method
                  + " (ignored)");
            return true; // stop to propagate
        }

        long cseqNum = cseq.getSequenceNumber();
        boolean isResend = resendAckQueue.resendAck(cseqNum);
        if (Log.isLoggable(TAG, Log.DEBUG))
            Log.d(TAG,"response to INVITE within dialog "
                  + response.toShortString(true) + (isResend ? " ACK resend" : " No ACK to resend !"));
        return true; // stop to propagate
    }

    /** transport error not related to a transaction */
    public void transportError(Throwable error) {
        if (state == DialogState.OPENING || state == DialogState.EARLY
            || (state == DialogState.OPEN && closeCalled)
            || state == DialogState.MODIFYING) {
            setState(DialogState.TERMINATED, DialogSubstate.TRANSPORT_ERROR);
            if (workWithDialogTableEnabled)
                DialogManager.removeDialog(this);
            if (!closeCalled || useTerminatedCallbackWhenClose) {
                useTerminatedCallbackWhenClose = false;
                openCallbacks.terminated(this,
                                         DialogSubstate.TRANSPORT_ERROR, null, null);
            }
        } else {
            Log.d(TAG,"transport error: " + error + " ignored in dialog state:"
                  + getState().name());
        }
    }

    /**
     * Called when ACK to our 2xx (to INVITE or reINVITE) isn't received in
     * time: send BYE and terminate the dialog.
     */
    public void timeoutCallback() {
        if (state == DialogState.OPENING || state == DialogState.EARLY
            || state == DialogState.MODIFYING) {
            DialogState savedState = this.state;
            setState(DialogState.OPEN, DialogSubstate.ACK_TIMEOUT); // sendBYE
            // needs a state that allows BYE
            sendBYE();
            DialogSubstate substate;
            if (savedState == DialogState.OPENING
                || savedState == DialogState.EARLY)
                substate = DialogSubstate.ACK_TIMEOUT;
            else
                // MODIFYING
                substate = DialogSubstate.REINV_ACK_TIMEOUT;

            setState(DialogState.TERMINATED, substate);
            if (workWithDialogTableEnabled)
                DialogManager.removeDialog(this);
            if (!closeCalled || useTerminatedCallbackWhenClose) {
                useTerminatedCallbackWhenClose = false;
                openCallbacks.terminated(this, substate, null, null);
            }
        } else {
            Log.d(TAG,"dialog timeoutCallback ignored in state:"
                  + getState().name());
        }
    }

    /**
     * Example: 20000 ms left in the timer job gives timeUntilBye 17000 > 3000, so a new job fires
     * in 3000 ms carrying 17000 ms until the session ends. With 5000 left, 2000 is too little and
     * nothing is rescheduled.
     */
    void sessionTimerTrySendReinviteLater() {
        if (closeCalled) {
            return;
        }
        // Session Timer reinvite was ended with wrong answer, try send
        // reinvite again 3 seconds later, if there is still time left
        SessionTimerJob stj = sessionTimerJob;
        if (stj != null) {
            long timeUntilBye = stj.leftoverTime() - 3 * 1000;
            if (timeUntilBye > 3000L) {
                stopSessionTimerJob();
                sessionTimerJob = new SessionTimerJob(this, timeUntilBye);
                SipTimer.insert(sessionTimerJob, 3 * 1000);
            } else {
                Log.d(TAG, "sessionTimerTrySendReinvite: is too late");
            }
        }
    }

    /**
     * The value is in seconds and must stay below 2147484 so the int millisecond product fits.
     * Example: 1800 s as refresher gives a refresh at 900000 ms, with 900000 ms kept for ending
     * the session. A non-refresher waits the full 1800000 ms.
     */
    public void startSessionTimerJob(int sessionExpires, boolean refresher) {
        Log
        .d(TAG, "startSessionTimerJob expires=" + sessionExpires
           + " refresher=" + refresher);
        if (closeCalled)
            return;
        stopSessionTimerJob();
        int intervalMs;
        this.curSE = sessionExpires;
        this.lastRefresher = refresher;
        intervalMs = sessionExpires * 1000;
        if (refresher) {
            int startRefresher = intervalMs / 2;
            int stopSession = intervalMs - startRefresher;
            sessionTimerJob = new SessionTimerJob(this, stopSession);
            SipTimer.insert(sessionTimerJob, startRefresher);
        } else {
            sessionTimerJob = new SessionTimerJob(this);
            SipTimer.insert(sessionTimerJob, intervalMs);
        }
    }

    public void stopSessionTimerJob() {
        if (sessionTimerJob != null) {
            SipTimer.remove(sessionTimerJob);
            sessionTimerJob = null;
        }
    }

    /**
     * @return true if send or will send reinvite
     */
    boolean sessionTimerStartRefresher() {
        if (this.state == DialogState.TERMINATED) {
            Log.d(TAG,"sessionTimerStartRefresher: state TERMINATED");
            return true;
        }
        if (this.state == DialogState.MODIFYING) {
            Log
            .d(TAG,
               "sessionTimerStartRefresher: state MODIFYING, try again later");
            return false;
        }
        try {
            ClientTransaction ct;
            if (allowUPDATE && otherSideAllowUPDATE)
                ct = sendUpdateRequest(lastLocalBody, lastLocalContentType, false);
            else
                ct = sendReinviteRequest(lastLocalBody, lastLocalContentType, false);
            lastSessionTimerReinviteCSeq = ct.getInitialRequest().getCSeq().getSequenceNumber();
            ct.startInitialRequestTransmission();
            return true;
        } catch (SipException e) {
            Log.e(TAG,"sessionTimerStartRefresher", e);
            return false;
        }
    }

    /**
     * Ends an expired session through close(true), so BYE is sent and the user gets the terminated
     * callback.
     */
    void sessionTimerTerminateSession() {
        Log.i(TAG,"Session timeout - close dialog:" + getDialogId());
        close(true);
    }

    /**
     * A Min-SE in the 2xx is raised to supportedMinSE if smaller, and minSE keeps the largest
     * seen. Session-Expires starts the timer, and this side refreshes unless refresher=uas.
     * Without it the timer stops, or runs with preferredSE and this side as refresher.
     */
    void sessionTimer_clientReceiveOK(SipResponse ok) {
        try {
            int seconds;
            MinSE responseHeaderMinSE = ok.getMinSE();
            if (responseHeaderMinSE != null) {
                seconds = (int) responseHeaderMinSE.getMinSE();
                if (seconds < supportedMinSE) {
                    Log.w(TAG,"response 2xx with small MinSE=" + seconds
                          + " (reset to our UA min:" + supportedMinSE + ")");
                    seconds = supportedMinSE;
                }
                if (minSE != 0)
                    minSE = Math.max(minSE, seconds);
                else
                    minSE = seconds;
            }

            SessionExpires headerSE = ok.getSessionExpires();
            if (headerSE == null) {
                if (preferredSE == 0)
                    stopSessionTimerJob();
                else
                    startSessionTimerJob(preferredSE, true);
            } else {
                seconds = (int) headerSE.getSessionExpires();
                startSessionTimerJob(seconds, headerSE.isRefresherUAS() ? false : true);
            }
        } catch (SipException e) {
            Log.e(TAG,"sessionTimer_clientReceiveOK ", e);
        }
    }

    /**
     * Worked case: a request with Session-Expires 1800 and no refresher on the initial INVITE
     * gives curSE 1800 and refresher serverPreferRefresherUAS. The 2xx gets Require: timer and
     * Session-Expires 1800, and the timer starts. Without Session-Expires and preferredSE 0, only
     * Supported: timer is added and no timer starts.
     */
    void sessionTimer_serverSendOK(SipRequest request, SipResponse ok, boolean initialResponse) {
        try {
            SessionExpires requestSE = request.getSessionExpires();
            MinSE requestMinSE = request.getMinSE();
            if (requestSE != null) {
                curSE = (int) requestSE.getSessionExpires();
                if (requestMinSE != null)
                    minSE = (int) requestMinSE.getMinSE();
                if (requestSE.hasRefresher()) {
                    // A refresher named in the request decides: uas means this server side
                    // refreshes (true), uac means the client does.
                    lastRefresher = requestSE.isRefresherUAS() ? true : false;
                } else if (initialResponse) {
                    lastRefresher = serverPreferRefresherUAS;
                }
                if (!Require.hasOption(ok.getRequires(), "timer")) {
                    ok.addHeader(new Require("timer"), false);
                }
            } else {
                if (preferredSE == 0) {
                    addSessionTimerToMessage(ok, 0, null, 0);
                    return;
                }
                if (initialResponse) {
                    curSE = preferredSE;
                    minSE = 0;
                    if (Supported.hasOption(request.getSupported(), "timer")) {
                        lastRefresher = serverPreferRefresherUAS;
                        if (!Require.hasOption(ok.getRequires(), "timer")) {
                            ok.addHeader(new Require("timer"), false);
                        }
                    } else
                        lastRefresher = true;
                }
            }
            addSessionTimerToMessage(ok, curSE, lastRefresher, minSE);
            startSessionTimerJob(curSE, lastRefresher);
        } catch (SipException e) {
            Log.e(TAG,"sessionTimer_serverSendOK", e);
        }
    }

    /**
     * Rebuild the request after 422 response using its MinSE; returns null if
     * the request can't or shouldn't be resent.
     */
    SipRequest rebuildRequestWithSessionExpires(SipRequest originalRequest, SipResponse response)
        throws SipException {
        SipRequest newRequest;
        MinSE responseHeaderMinSE = response.getMinSE();
        if (responseHeaderMinSE == null) {
            Log.e(TAG,"response 422 without MinSE:" + response.toString());
            newRequest = null;
        } else {
            int seconds;
            seconds = (int) responseHeaderMinSE.getMinSE();
            if (seconds < supportedMinSE) {
                Log.w(TAG,"response 422 with small MinSE=" + seconds
                      + " (reset to our UA min:" + supportedMinSE + ")");
                seconds = supportedMinSE;
            }
            if (minSE != 0)
                minSE = Math.max(minSE, seconds);
            else
                minSE = seconds;
            curSE = minSE;
            SessionExpires prevSessionExpires = originalRequest
                                                .getSessionExpires();
            if (prevSessionExpires != null
                && prevSessionExpires.getSessionExpires() == minSE) {
                Log.w(TAG,"Session-Expires: " + minSE
                      + " stop to prevent resend forever");
                newRequest = null;
            } else { // rebuild invite with new session expire header
                newRequest = (SipRequest) originalRequest.clone();
                // Vias are removed so the new transaction adds its own Via with a fresh branch.
                newRequest.removeVias();

                CSeq originalCSeq = originalRequest.getCSeq();
                CSeq cseq = new CSeq(originalCSeq.getSequenceNumber() + 1,
                                     originalCSeq.getMethod());
                newRequest.setCSeq(cseq);
                newRequest.setSessionExpires(new SessionExpires(minSE,
                                             clientUseRefresherUAC ? Boolean.FALSE : null));
                newRequest.setMinSE(new MinSE(minSE));
            }
        }
        return newRequest;
    }

    /**
     * Add "timer" token to Supported header (if not yet exists), add
     * Session-Expires (with refresher, if not null) if se != 0, and add MinSE
     * header to requests if minse != 0.
     */
    public static void addSessionTimerToMessage(SipMessage message, int se, Boolean refresherUAS,
            int minse)
        throws SipException {
        message.unlock();
        if (!Supported.hasOption(message.getSupported(), "timer"))
            message.addHeader(new Supported("timer"), false);
        if (se != 0)
            message.setSessionExpires(new SessionExpires(se, refresherUAS));
        if (minse != 0 && message.isRequest())
            message.setMinSE(new MinSE(minse));
    }

    /**
     * Delegates to authPass with this dialog's authentication callbacks. A null result means no
     * rebuilt request, and callers then treat the response as a failure.
     */
    public SipRequest rebuildRequestWithAuthentication(
        SipRequest originalRequest,
        long seapTimeout,
        SipResponse response) throws SipException {
        return authPass.rebuildRequestWithAuthentication(
                    originalRequest, seapTimeout,
                    response, clientAuthenticationCallback);
    }

    public void enableUpdateAuthentication() {
        authPass.enableUpdateAuthentication();
    }

    public void useLastAuthentications(SipRequest request)
        throws SipException {
        authPass.useLastAuthentications(request, clientAuthenticationCallback);
    }

    /**
     * Restores a deserialized dialog once, guarded by restarted: transports and listen points come
     * back, transient callbacks are reattached to the pending transactions, and the stored ACK and
     * PRACK data restart.
     */
    public void restart() throws SipException {
        if (restarted)
            return;
        TransportManager.restoreTransportInfo(outboundProxy);
        TransportManager.restoreListenPoints(listenPoints);

        if (initialTransaction != null) {
            if ((initialTransaction).isClientTransaction())
                ((ClientInviteTransaction) initialTransaction).setCallbacks(this);
            else
                ((ServerInviteTransaction) initialTransaction).setCallbacks(this);
            initialTransaction.restart();
        }
        if (reinviteTransaction != null) {
            if (reinviteTransaction.isClientTransaction()) {
                ((ClientInviteTransaction) reinviteTransaction).setCallbacks(this);
            } else {
                ((ServerInviteTransaction) reinviteTransaction).setCallbacks(this);
            }
            reinviteTransaction.restart();
        }
        if (updateTransaction != null) {
            if (updateTransaction.isClientTransaction()) {
                if (updateClientTransactionCallbacks == null)
                    updateClientTransactionCallbacks = new UpdateClientTransactionCallbacks(this);
                ((ClientTransaction) updateTransaction).setCallbacks(updateClientTransactionCallbacks);
            } else {
                ((ServerTransaction) updateTransaction).setCallbacks(serverTrnCallbacks);
            }
            updateTransaction.restart();
        }
        resendAckQueue.restart(this);

        if (reliableProvRespData instanceof PrackUtil.ServerUnackPRList)
            ((PrackUtil.ServerUnackPRList) reliableProvRespData).restart(this);

        // Each job that was scheduled is reinserted for the time left until its absolute deadline.
        // Overdue jobs fire after 1 ms instead of being dropped.
        long currentTime = System.currentTimeMillis();
        long delay;
        if (transmissionJob != null && transmissionJob.getAbsoluteTimeMs() != 0) {
            TransportManager.restoreTransportInfo(transmissionJob
                                                  .getTransportInfo());
            transmissionJob.getTransportInfo().setData(this);
            delay = transmissionJob.getAbsoluteTimeMs() - currentTime;
            if (delay <= 0)
                delay = 1;
            SipTimer.insert(transmissionJob, delay);
        }
        if (timeoutJob != null && timeoutJob.getAbsoluteTimeMs() != 0) {
            delay = timeoutJob.getAbsoluteTimeMs() - currentTime;
            if (delay <= 0)
                delay = 1;
            SipTimer.insert(timeoutJob, delay);
        }

        if (removeDialogJob != null && removeDialogJob.getAbsoluteTimeMs() != 0) {
            delay = removeDialogJob.getAbsoluteTimeMs() - currentTime;
            if (delay <= 0)
                delay = 1;
            SipTimer.insert(removeDialogJob, delay);
        }

        if (sessionTimerJob != null && sessionTimerJob.getAbsoluteTimeMs() != 0) {
            delay = sessionTimerJob.getAbsoluteTimeMs() - currentTime;
            if (delay <= 0)
                delay = 1;
            SipTimer.insert(sessionTimerJob, delay);
        }

        restarted = true;
    }

    /** callbacks of client UPDATE transactions of the dialog */
    static class UpdateClientTransactionCallbacks implements ClientTransactionCallbacks {
        Dialog dialog;

        public UpdateClientTransactionCallbacks(Dialog dialog) {
            this.dialog = dialog;
        }

        public void responseTimeout(ClientTransaction transaction) {
            Log.w(TAG,dialog.toString(false) + "UPDATE response timeout");
            dialog.openCallbacks.reinviteFail(dialog, false,
                                              ReinviteFail.RESPONSE_TIMEOUT, null, null);
            if (cleanTransactions)
                dialog.updateTransaction = null;
        }

        public void proceedingTimeout(ClientTransaction transaction) {
            Log.w(TAG,dialog.toString(false) + "UPDATE proceeding timeout");
            dialog.openCallbacks.reinviteFail(dialog, false,
                                              ReinviteFail.PROCEEDING_TIMEOUT, null, null);
            if (cleanTransactions)
                dialog.updateTransaction = null;
        }

        public void transportError(ClientTransaction transaction, Throwable error) {
            Log.e(TAG,dialog.toString(false) + "UPDATE transport error");
            dialog.openCallbacks.reinviteFail(dialog, false,
                                              ReinviteFail.TRANSPORT_ERROR, null, null);
            if (cleanTransactions)
                dialog.updateTransaction = null;
        }

        public void response(ClientTransaction transaction, SipResponse response, TransportInfo ti) {
            Log.d(TAG,dialog.toString(false) + "UPDATE response: "
                  + response.toShortString(true));
            // Provisional responses are ignored, so only final responses reach the user or the
            // session timer.
            if (response.isStatusCode1xx())
                return;

            int statusCode = response.getStatusCode();
            long cseq;
            try {
                cseq = response.getCSeq().getSequenceNumber();
            } catch (SipException e) {
                Log.e(TAG,"Can't get cseq from reinvite response", e);
                return;
            }
            if (statusCode >= 200 && statusCode < 300) {
                if (dialog.supportedSessionTimer)
                    dialog.sessionTimer_clientReceiveOK(response);
                if (dialog.lastSessionTimerReinviteCSeq == cseq
                    && dialog.lastRefresher) {
                    // UPDATE sent by the session timer - the user isn't notified
                } else
                    dialog.openCallbacks.reinviteOkResponse(dialog, false, response, ti);
                dialog.saveRemoteBody(response);
            } else if ((statusCode == 401 || statusCode == 407) && dialog.clientAuthenticationCallback != null) {
                try {
                    SipRequest originalUpdate = transaction.getInitialRequest();
                    SipRequest newUpdate = dialog.authPass.rebuildRequestWithAuthentication(originalUpdate, 0, response, dialog.clientAuthenticationCallback);
                    if (newUpdate != null) {
                        // The rebuilt UPDATE takes the next sequence number, and the recorded
                        // refresh CSeq follows it when this was the timer's refresh. The new
                        // transaction starts immediately without passing through
                        // fillClientTransactionRequest.
                        dialog.localCSeq++;
                        if (dialog.lastSessionTimerReinviteCSeq == cseq
                            && dialog.lastRefresher) {
                            dialog.lastSessionTimerReinviteCSeq = dialog.localCSeq;
                        }
                        dialog.updateTransaction = ClientTransaction.create(newUpdate,
                                                   transaction.getInitialRequestTI(),
                                                   dialog.updateClientTransactionCallbacks, true, dialog);
                        return;
                    }
                } catch (SipException e) {
                    Log.e(TAG,"Can't rebuild UPDATE with authentication", e);
                }
                dialog.openCallbacks.reinviteFail(dialog, false, ReinviteFail.AUTHORIZATION, response, ti);
            } else {
                dialog.openCallbacks.reinviteFail(dialog, false, ReinviteFail.RECEIVE_NON_OK, response, ti);
            }
            // After any final outcome that is not a retry, the transaction is released when
            // cleanTransactions is set, which also allows a new UPDATE.
            if (cleanTransactions)
                dialog.updateTransaction = null;
        }

        public boolean preSend(ClientTransaction transaction, SipRequest request, TransportInfo ti) {
            Log.w(TAG,dialog.toString(false) + "UPDATE preSend");
            return dialog.clientPreSendCallback.preSend(dialog, transaction, request, ti);
        }
    }

    /** callbacks of client REFER transactions of the dialog */
    static class ReferClientTransactionCallbacks implements ClientTransactionCallbacks {
        Dialog dialog;

        public ReferClientTransactionCallbacks(Dialog dialog) {
            this.dialog = dialog;
        }

        public void responseTimeout(ClientTransaction ct) {
            String id = ReferUtil.getIdByCSeq(ct);
            dialog.clientReferCallbacks.referFailResponse(dialog, id, null, null);
        }

        public void proceedingTimeout(ClientTransaction ct) {
            String id = ReferUtil.getIdByCSeq(ct);
            dialog.clientReferCallbacks.referFailResponse(dialog, id, null, null);
        }

        public void transportError(ClientTransaction ct, Throwable error) {
            responseTimeout(ct);
        }

        public void response(ClientTransaction ct, SipResponse response, TransportInfo ti) {
            int code = response.getStatusCode();
            if (code < 200)
                return;
            String id = ReferUtil.getIdByCSeq(ct);
            // A 2xx is a success. A 401/407 with authentication callbacks is re-sent with
            // credentials, and only if that cannot be built does the failure reach the user.
            if (code >= 200 && code < 300)
                dialog.clientReferCallbacks.referOkResponse(dialog, id, response, ti);
            else if (code >= 300) {
                if ((code == 401 || code == 407) && dialog.clientAuthenticationCallback != null) {
                    try {
                        SipRequest originalRefer = ct.getInitialRequest();
                        SipRequest newRefer = dialog.authPass.
                                              rebuildRequestWithAuthentication(originalRefer, 0,
                                                      response, dialog.getClientAuthenticationCallbacks());
                        if (newRefer != null) {
                            dialog.createClientTransaction(newRefer,
                                                           dialog.referClientTransactionCallbacks, null);
                            return;
                        }
                    } catch (SipException e) {
                        Log.e(TAG,"Can't start client Refer transaction with Authorization", e);
                    }
                }
                dialog.clientReferCallbacks.referFailResponse(dialog, id, response, ti);
            }
        }

        public boolean preSend(ClientTransaction transaction, SipRequest request, TransportInfo ti) {
            return true;
        }
    }

    /** callbacks of client NOTIFY transactions of the dialog */
    static class NotifyClientTransactionCallbacks implements ClientTransactionCallbacks {
        Dialog dialog;

        public NotifyClientTransactionCallbacks(Dialog dialog) {
            this.dialog = dialog;
        }

        public void responseTimeout(ClientTransaction ct) {
            stopSendNotify(ct, "notify response timeout", null, null);
        }

        public void proceedingTimeout(ClientTransaction ct) {
            stopSendNotify(ct, "notify proceeding timeout", null, null);
        }

        public void transportError(ClientTransaction ct, Throwable error) {
            stopSendNotify(ct, "transport error " + error, null, null);
        }

        public void response(ClientTransaction ct, SipResponse response, TransportInfo ti) {
            int code = response.getStatusCode();
            if (code < 300)
                return;
            stopSendNotify(ct, "response " + code, response, ti);
        }

        public boolean preSend(ClientTransaction transaction, SipRequest request, TransportInfo ti) {
            return true;
        }

        void stopSendNotify(ClientTransaction ct, String reason, SipMessage message, TransportInfo ti) {
            String id = ReferUtil.getIdByEvent(ct.getInitialRequest());
            dialog.serverReferCallbacks.referStopToSendNotify(dialog, id, reason, message, ti);
        }
    }
}
