/*
 * Keeps one account's SIP registration alive with a proxy. It builds REGISTER requests that share
 * one Call-ID and From tag and carry a rising CSeq, sends each through a client transaction, and
 * reacts to that transaction's callbacks. A 2xx to a login REGISTER schedules the next one at 75%
 * of the granted expiry. The first 401/407 of an attempt is answered once with a digest-authorized
 * retry. Timeouts, transport errors and other failures update the account state, report a reason
 * code to the phone listener and, for logins, schedule a relogin after 20 seconds. Only the most
 * recently constructed client may send: creating one closes the previous one.
 */
package com.oblezo.miniphone;

import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.Authorization;
import com.oblezo.sip.stack.message.CSeq;
import com.oblezo.sip.stack.message.Contact;
import com.oblezo.sip.stack.message.Expires;
import com.oblezo.sip.stack.message.From;
import com.oblezo.sip.stack.message.NameAddress;
import com.oblezo.sip.stack.message.ProxyAuthenticate;
import com.oblezo.sip.stack.message.ProxyAuthorization;
import com.oblezo.sip.stack.message.SipHeader;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.SipURL;
import com.oblezo.sip.stack.message.To;
import com.oblezo.sip.stack.message.WWWAuthenticate;
import com.oblezo.sip.stack.message.auth.DigestChallenge;
import com.oblezo.sip.stack.message.auth.DigestCredential;
import com.oblezo.sip.stack.message.auth.SecurityTriad;
import com.oblezo.sip.stack.transaction.ClientTransaction;
import com.oblezo.sip.stack.transaction.ClientTransactionCallbacks;
import com.oblezo.sip.stack.transaction.TransactionManager;
import com.oblezo.sip.stack.transaction.TransactionState;
import com.oblezo.sip.stack.transport.ListenPoint;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;
import com.oblezo.sip.stack.util.MVRunnableTimerJob;
import com.oblezo.sip.stack.util.SipTimer;

import java.net.SocketException;

import org.xbill.DNS.Lookup;

/**
 * Implements the transaction callbacks, so each ClientTransaction created here reports its
 * responses, timeouts and transport errors back to this object.
 */
public class RegistrationClient implements ClientTransactionCallbacks {
    /**
     * RegistrationClient is responsible for REGISTER transaction with SIP proxy
     */
    private static final String TAG = "MVRegClnt";

    /**
     * when non-zero, overrides the delay (in seconds) before the next REGISTER
     */
    private static int overrideExpires = 0;

    /**
     * Static, so the override applies to every client. A non-zero value replaces the computed
     * refresh delay in scheduleWhenSendNextRegister, and 0 restores the 75% rule.
     */
    public static void setOverrideExpires(int overrideExpires) {
        RegistrationClient.overrideExpires = overrideExpires;
    }

    /**
     * Fixed for the client's lifetime, so every REGISTER it sends carries the same Call-ID and
     * From tag and only the CSeq changes. This includes authorized retries and the Expires 0
     * request.
     */
    private final String callId;
    private final String fromTag;

    private final Account account;

    private Phone phone;
    /**
     * Transaction of the most recent REGISTER; it is replaced on each send and set to null by
     * close().
     */
    private ClientTransaction ct;

    private SipURL proxyURL;
    private NameAddress userAtProxyNA;

    /**
     * Starts at 100 and is post-incremented by createRegister, so the first REGISTER has CSeq 100,
     * its authorized retry 101, and so on.
     */
    private long cSequence;
    private boolean closed;

    /**
     * True when the current transaction is a login and false for an unREGISTER; only sendRegister
     * sets it and isRegistrationInProgress reads it.
     */
    private boolean login;

    /**
     * Read and written only under the class lock, through isValidClient and updateLastClient.
     */
    private static RegistrationClient lastClient;

    private RegistrationTimerTask timerTask;

    /**
     * Set by sendRegister and cleared once an authorized retry is built, so credentials are sent
     * only once per attempt; a second challenge is reported as a failure.
     */
    private boolean sendFirstTime;

    /**
     * Credential header from the last challenge, added to later REGISTERs from this client.
     */
    private SipHeader lastAuthorization;

    /**
     * Start time of the current attempt; response compares the delay until a 401/407 with
     * BIG_DELAY_MS.
     */
    private long sendRegisterTime;

    // if we do not get OK for our REGISTER this delay will be used to restore it
    private static final long FAILOVER_DELAY_MS = 20000; // 20 sec

    /**
     * A challenge that arrives later than this after the REGISTER is not answered; the client
     * reports failure and relogs later instead.
     */
    private static final long BIG_DELAY_MS = 350000; // 5 min 50 sec

    /**
     * Set by sendRegister and cleared by callListener, which also wakes threads blocked in
     * waitLoginDone.
     */
    private boolean inProgress;


    /**
     * Identity check against the newest instance; a superseded client returns false and refuses to
     * send.
     */
    private static synchronized boolean isValidClient(
            final RegistrationClient c) {
        return c == lastClient;
    }

    /**
     * Closes the previous client before replacing it, which cancels its timer task and cleans up
     * its transaction, so a superseded client stops refreshing.
     */
    private static synchronized void updateLastClient(
            final RegistrationClient v) {
        Log.d(TAG, "in updateLastClient");
        if (lastClient != null) {
            lastClient.close();
        }

        lastClient = v;
    }

    /**
     * Sends nothing; login() must be called to start registering. It becomes lastClient at the
     * end, which closes any earlier client.
     */
    RegistrationClient(final Account account) throws SipException {
        this.account = account;

        callId = MiniphoneUtils.generateCallId(account.getSignature());
        fromTag = MiniphoneUtils.generateTag();
        cSequence = 100;

        // The account domain becomes the Request-URI. A copy with the user name added is used as
        // both From and To, as the address being registered.
        proxyURL = new SipURL(account.getDomain());
        proxyURL.setProtocol("sip");

        SipURL userAtProxyURL = (SipURL) proxyURL.clone();
        userAtProxyURL.setUserName(account.getUserName());
        userAtProxyNA = new NameAddress(account.getDisplayName(),
                userAtProxyURL);

        phone = Phone.instance();

        Log.d(TAG, "Going to update last client");
        updateLastClient(this);

        Log.d(TAG, "CREATED " + this);
    }

    @Override
    public String toString() {
        return "RegistrationClient callId=" + callId + " account="
                + this.account.getUserName();
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Relies on the declaration order of TransactionState, where any state at or after COMPLETED
     * counts as finished. Also returns false while an unREGISTER is running, since login is false
     * then.
     */
    public synchronized boolean isRegistrationInProgress() {
        if (ct == null)
            return false;
        TransactionState state = ct.getState();
        if (state.ordinal() >= TransactionState.COMPLETED.ordinal()) {
            return false; // completed or terminated
        }

        return login;
    }

    /**
     * Cancels a pending refresh or relogin task first, so it cannot send a second REGISTER
     * alongside this one. Send errors are only logged.
     */
    public synchronized void login() {
        cancelTimerTask();
        try {
            Log.d(TAG, "before send REGISTER");

            sendRegister(true, false);

            Log.d(TAG, "after send REGISTER");
        } catch (SipException se) {
            Log.e(TAG, "login: Can't send REGISTER", se);
        }
    }

    /**
     * Does nothing when no task is pending.
     */
    void cancelTimerTask() {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    synchronized void sendRegister(boolean login, boolean quick)
            throws SipException {
        // Set before the checks below; sendFirstTime re-arms the single credentials retry for this
        // new attempt.
        sendRegisterTime = System.currentTimeMillis();

        inProgress = true;

        sendFirstTime = true;

        // A closed client, or one superseded by a newer instance, returns without creating a
        // transaction.
        if (isClosed()) {
            Log.d(TAG, "sendRegister - is closed()");
            return;
        }

        if (!isValidClient(this)) {
            Log.d(TAG, "client is invalid, exist newer client");
            return;
        }

        if (login) {
            Log.d(TAG, "login in progress...");
            phone.phoneListener.loginInProgress(account);
        }

        Log.d(TAG, "before create register");

        // createRegister consumes a CSeq number even if the transport step below fails.
        SipRequest register = createRegister(login);

        TransportInfo ti;
        try {
            // Transport lookup can fail, for example on DNS. The error goes to transportError with
            // a null transaction, which isLogin treats as a login, so a relogin gets scheduled.
            ti = MiniphoneUtils.getTransportInfo(account, proxyURL);

            ListenPoint lp = ti.getCurrentListenPoint();

            Contact localContact = TransportManager.getLocalContact(lp,
                    account.getUserName());
            register.setHeader(localContact);
        } catch (Throwable t) {
            Log.e(TAG, "cannot resolve dns", t);
            transportError(null, t);
            return;
        }

        Log.d(TAG, "after createRegister");

        // Reuses the credential from an earlier challenge.
        if (lastAuthorization != null)
            register.addHeader(lastAuthorization, true);

        account.addAdditionalHeaders(register);

        // The new transaction replaces the previous one, and login is recorded with it so
        // isRegistrationInProgress reads a matching pair.
        ct = ClientTransaction.create(register, ti, this, false, null);
        this.login = login;

        if (quick) {
            // Used by logout(true) to give the unREGISTER transaction shorter timer values.
            ct.setTimers(5000, 500, 1000, 1000, 1000);
        }

        Log.d(TAG, "before start initial request");

        ct.startInitialRequestTransmission();

        Log.d(TAG, "SEND " + (login ? "REGISTER" : "UnREGISTER")
                + getCallIdAndCSeq(register));
    }

    /**
     * For logging only; any failure yields an empty string.
     */
    private String getCallIdAndCSeq(final SipRequest r) {
        String result;
        try {
            result = " Call-Id: " + r.getCallId() + " CSeq: "
                    + r.getCSeq().getSequenceNumber();
        } catch (Throwable t) {
            result = "";
            Log.e(TAG, "cannot get CallId: and CSeq:", t);
        }

        return result;
    }

    /**
     * Expires is the account's configured value for a login and 0 for an unREGISTER; isLogin and
     * response read it back later to tell the two apart. Callers add the Contact.
     */
    private SipRequest createRegister(final boolean login)
            throws SipException {

        SipRequest r = new SipRequest();
        r.setRequestURL(proxyURL);

        r.setMethod("REGISTER");

        From from = new From(userAtProxyNA);
        from.setTag(fromTag);
        r.setFrom(from);

        To to = new To(userAtProxyNA);
        r.setTo(to);

        r.setCallId(callId);

        r.setCSeq(new CSeq(cSequence++, "REGISTER"));

        Expires expires = new Expires(
                login ? account.getRegisterExpires() : 0L);
        r.setExpires(expires);

        r.setUserAgent(Phone.getUserAgent());

        return r;
    }

    /**
     * Sends the Expires 0 REGISTER before setting closed, because sendRegister refuses closed
     * clients. The account is then set to state 0 and the listener is told at once with reason 1,
     * without waiting for the proxy. Later callbacks for the unREGISTER are not logins, so they
     * schedule no relogin.
     */
    public synchronized void logout(boolean quick) {
        Log.d(TAG, "Starting logout of RegistrationClient " + account.toString());
        cancelTimerTask();

        try {
            sendRegister(false, quick);
        } catch (SipException se) {
            Log.e(TAG, "Can't send REGISTER with Expires: 0", se);
        }

        Log.d(TAG, "logout & close " + this);

        closed = true;

        int prvState = account.getState();
        account.setState(0);
        phone.phoneListener.loginStateChanged(account,
                0, prvState, 1);
        Log.d(TAG, "Done logout of RegistrationClient " + account.toString());
    }

    /**
     * closing this Registration client without sending UnREGISTER
     */

    public void close() {
        // Repeated calls return early because of the closed flag.
        if (isClosed()) {
            Log.d(TAG, "No need to close, registration client is already closed");
            return;
        }
        Log.d(TAG, "CLOSED " + this);

        try {
            cancelTimerTask();

            closed = true;

            // The state is read before clean(), so a transaction still TRYING or PROCEEDING is
            // reported as failed through the transaction's callbacks. Because closed is already
            // true, failoverRelogin returns at once if that report reaches it.
            if (ct != null) {
                TransactionState state = ct.getState();

                ct.clean();
                TransactionManager.removeTransaction(ct);

                if (state == TransactionState.TRYING
                        || state == TransactionState.PROCEEDING) {
                    ct.getCallbacks().transportError(ct,
                            new RuntimeException("terminated by SIP stack"));
                }

                ct = null;
            }
        } catch (Throwable t) {
            Log.e(TAG, "error during close()", t);
        }
    }

    /**
     * Never vetoes a send.
     */
    @Override
    public boolean preSend(final ClientTransaction s, final SipRequest r,
                           final TransportInfo ti) {
        return true;
    }

    /**
     * Treated the same as getting no final response.
     */
    @Override
    public void proceedingTimeout(final ClientTransaction s) {
        this.responseTimeout(s);
    }

    /**
     * Reports reason 2 and, only for a login REGISTER, schedules a failover relogin.
     */
    @Override
    public void responseTimeout(final ClientTransaction s) {
        Log.w(TAG, "proxy response timeout");

        cancelTimerTask();

        boolean isLogin = isLogin(s);

        callListener(isLogin, false, 2);

        if (isLogin) {
            failoverRelogin();
        }
    }

    /**
     * Called by the stack, and directly with a null transaction when transport lookup fails. For a
     * login, a SocketException first runs the phone's network reset hook if one is set, then a
     * relogin is scheduled. Reason 6 is reported.
     */
    @Override
    public void transportError(final ClientTransaction s, final Throwable t) {
        Log.w(TAG, "proxy transport error" + t);

        cancelTimerTask();

        boolean isLogin = isLogin(s);

        callListener(isLogin, false, 6);

        if (isLogin) {
            if (t instanceof SocketException
                    && phone.resetNetworkConnection != null)
                phone.resetNetworkConnection.run();

            failoverRelogin();
        }
    }

    /**
     * Ends the attempt by clearing inProgress and waking waitLoginDone callers. The account state
     * becomes 1 only for a successful login and 0 otherwise; for example, a 200 to an unREGISTER
     * sets 0. The state is stored even by a client that is no longer the account's registration
     * client, but only the current one notifies the listener.
     */
    private void callListener(boolean isLogin, boolean ok, int reason) {
        inProgress = false;

        synchronized (this) {
            notifyAll();
        }

        int prvState = account.getState();
        account.setState(ok && isLogin ? 1 : 0);

        // only the account's current registration client reports state changes
        if (account.getRegistrationClient() == this)
            phone.phoneListener.loginStateChanged(account,
                    ok && isLogin ? 1 : 0,
                    prvState, reason);
    }

    // without a transaction (REGISTER not sent) it is treated as login,
    // otherwise login/logout is detected from the REGISTER expire
    private boolean isLogin(final ClientTransaction trn) {
        // If the Expires cannot be read, the result stays false, so no relogin follows.
        if (trn == null)
            return true;

        boolean isLogin = false;

        try {
            SipRequest register = trn.getInitialRequest();
            Expires expires = register.getExpires();

            if (expires.getExpires() != 0) {
                isLogin = true;
            }
        } catch (SipException se) {
            Log.e(TAG, "response timeout, can't check register expire", se);
        }

        return isLogin;
    }

    /**
     * Provisional responses are ignored. A final response is classified by the Expires of our own
     * REGISTER, not by anything the proxy sent.
     */
    @Override
    public void response(final ClientTransaction ct, final SipResponse resp,
                         final TransportInfo ti) {
        if (resp.getStatusCode() < 200)
            return; // ignore provisional responses

        SipRequest register = ct.getInitialRequest();
        Expires registerExpires = null;
        try {
            registerExpires = register.getExpires();
        } catch (SipException se) {
            Log.e(TAG, "can't get Expires from our REGISTER", se);
        }

        boolean isLogin = registerExpires != null && registerExpires.getExpires() != 0;

        // Only a 2xx to a login schedules a refresh; a 2xx to an unREGISTER just reports state 0
        // with reason 1.
        if (resp.isStatusCode2xx()) {
            if (registerExpires != null && registerExpires.getExpires() != 0) {
                // means login not logout
                scheduleWhenSendNextRegister(register, resp);
            }
            callListener(isLogin, true, 1);
        } else {
            int statusCode = resp.getStatusCode();
            int reason;

            // A challenge is answered only while sendFirstTime is set. For example, REGISTER at
            // t=0 and a 401 at 2 s leads to a retry with credentials; a 401 to that retry takes
            // the branch below and reports reason 3.
            if ((statusCode == 401 || statusCode == 407) && sendFirstTime) {
                long deltaTime = System.currentTimeMillis() - sendRegisterTime;
                // A challenge more than 350000 ms after sending is not answered; reason 5 is
                // reported and a relogin is scheduled.
                if (deltaTime > BIG_DELAY_MS) {
                    Log.w(TAG, "delta time between 1st register and autorization is " + deltaTime
                            + " ms (>" + BIG_DELAY_MS + " ms )");
                    // too big time between REGISTER and authorization
                    callListener(isLogin, false, 5);
                    failoverRelogin();
                } else {
                    try {
                        // On success nothing is reported yet; the listener hears the outcome of
                        // the authorized retry. A missing challenge header, unknown realm or
                        // missing Expires throws and becomes reason 3, with no relogin.
                        sendRegisterWithAuthorization(registerExpires, resp);
                        // no response to login listener
                        return;
                    } catch (SipException se) {
                        // realm unknown => report that authorization failed
                        Log.w(TAG, "unknown realm ", se);
                        callListener(isLogin, false, 3);
                    }
                }
            } else {
                if ((statusCode == 401 || statusCode == 407)) {
                    // second or more 401 or 407 returned from proxy
                    reason = 3;
                    callListener(isLogin, false, reason);
                } else {
                    // 404 maps to reason 2 and any other final failure to reason 7.
                    switch (statusCode) {
                        case 404:
                            reason = 2;
                            break;

                        default:
                            reason = 7;
                    }

                    callListener(isLogin, false, reason);
                }

                // A failed login REGISTER is retried after FAILOVER_DELAY_MS; a failed unREGISTER
                // is not retried.
                if (isLogin) {
                    failoverRelogin();
                }
            }
        }
    }

    /**
     * Resets the account's proxy transport and refreshes the dnsjava default lookup state, so the
     * retry resolves the proxy anew. It then schedules a RegistrationTimerTask for this client
     * after 20 seconds. Closed clients schedule nothing.
     */
    private void failoverRelogin() {
        if (isClosed())
            return;

        Log.e(TAG, "proxy is failed, relogin after 20 sec");

        try {
            account.resetProxyTI();
            Lookup.refreshDefault();
        } catch (Throwable t) {
            Log.e(TAG, "rebuildTI error", t);
        }

        this.timerTask = new RegistrationTimerTask(this);
        SipTimer.insert(new MVRunnableTimerJob(timerTask, false, true),
                FAILOVER_DELAY_MS);
    }

    /**
     * Expiry is taken, in order, from the response Contact matching our own Contact, else the
     * response's top Contact, then the response Expires header, then the account setting. For
     * example, expires=3600 gives 2700 s; expires=8 gives 6 s, which is raised to the 10 s floor.
     * A non-zero overrideExpires replaces either result.
     */
    void scheduleWhenSendNextRegister(final SipRequest registerRequest,
                                      final SipResponse _2xxResponse) {
        // [login] try to schedule next REGISTER taking Expires from Contact
        // and
        // if not present then from top Expires and if not present than from
        // the account
        long expiresSec = -1;

        try {
            Contact requestContact = registerRequest.getContact(true);
            Contact responseContact = getCorrespondingContact(requestContact,
                    _2xxResponse.getContacts());

            if (responseContact == null) {
                Log.w(TAG, "Can't get Contact from response corresponding REGISTER contact, use top");
                responseContact = _2xxResponse.getContact(true);
            }

            if (responseContact.hasExpires()) {
                expiresSec = responseContact.getExpires();
            } else {
                if (_2xxResponse.hasExpires()) {
                    expiresSec = _2xxResponse.getExpires().getExpires();
                }
            }
        } catch (SipException se) {
            Log.e(TAG, "Can't get Expires from REGISTER OK:" + _2xxResponse, se);
        }

        // -1 means no expiry was found, including when reading the response threw.
        if (expiresSec == -1) {
            Log.w(TAG, "Proxy did not set expires in REGISTER response: " + _2xxResponse);

            expiresSec = account.getRegisterExpires();

            Log.d(TAG, "Get expires from phone account, expires (sec)=" + expiresSec);
        }

        // resend after 75% of the expire
        long resendRegisterIn = (long) (expiresSec * 0.75);
        if (resendRegisterIn < 10) {
            Log.w(TAG, "resendRegister is less than 10 second, set 10 second");
            resendRegisterIn = 10; // 10 sec
        }

        if (overrideExpires != 0) {
            resendRegisterIn = overrideExpires;
        }

        // Any previous task is dropped, so only one refresh is pending.
        cancelTimerTask();

        this.timerTask = new RegistrationTimerTask(this);

        Log.d(TAG, "Next REGISTER will be sent after " + resendRegisterIn
                + " seconds");

        // Converts the delay from seconds to milliseconds.
        SipTimer.insert(new MVRunnableTimerJob(timerTask, false, true),
                resendRegisterIn * 1000);
    }

    /**
     * Matches on host and user name only; ports and parameters are not compared. A null user name
     * matches only a null user name. Returns null when nothing matches or the array is empty.
     */
    private Contact getCorrespondingContact(final Contact src,
                                            final Contact[] set) {
        // compare IP and username

        NameAddress na = src.getNameAddress();
        SipURL url = na.getAddress();
        String userName = url.getUserName();
        String host = url.getHost();

        for (int i = 0; i < set.length; i++) {
            Contact contact = set[i];
            na = contact.getNameAddress();
            url = na.getAddress();

            String userName2 = url.getUserName();
            String host2 = url.getHost();

            if (host.equals(host2)) {
                if (userName != null) {
                    if (userName.equals(userName2)) {
                        return contact;
                    }
                } else {
                    if (userName2 == null) {
                        return contact;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Builds a fresh REGISTER, with a new CSeq but the same Call-ID and tag, carrying a digest
     * credential for the challenged realm from account.getSecurityTriad. Whether it is a login or
     * an unREGISTER is copied from the Expires of the challenged request. Throws SipException when
     * the challenge header is missing, the realm has no credentials or the previous Expires is
     * null.
     */
    synchronized void sendRegisterWithAuthorization(
            final Expires previousExpires, final SipResponse resp)
            throws SipException {
        DigestChallenge challenge;

        int statusCode = resp.getStatusCode();

        // A 401 carries WWW-Authenticate and is answered with Authorization; a 407 carries
        // Proxy-Authenticate and is answered with Proxy-Authorization. The same split picks the
        // credential header below.
        if (statusCode == 401) {
            WWWAuthenticate wwwAuth = resp.getWWWAuthenticate(true);
            if (wwwAuth == null)
                throw new SipException("No WWWAuthenticate in response 401");

            challenge = (DigestChallenge) wwwAuth.getChallenge();
        } else {
            ProxyAuthenticate pAuth = resp.getProxyAuthenticate(true);
            if (pAuth == null)
                throw new SipException("No ProxyAuthenticate in response 407");

            challenge = (DigestChallenge) pAuth.getChallenge();
        }

        String realm = challenge.getRealm();

        SecurityTriad triad = account.getSecurityTriad(realm);

        if (triad == null) {
            throw new SipException("Unknown realm:" + realm);
        }

        if (previousExpires == null)
            throw new SipException("Previous REGISTER without Expires ?");

        long expires = previousExpires.getExpires();

        SipRequest register = createRegister(expires != 0);
        TransportInfo ti;
        try {
            ti = MiniphoneUtils.getTransportInfo(account, proxyURL);
            ListenPoint lp = ti.getCurrentListenPoint();

            Contact localContact = TransportManager.getLocalContact(lp,
                    account.getUserName());
            register.setHeader(localContact);
        } catch (Throwable t) {
            Log.e(TAG, "cannot resolve dns", t);
            transportError(null, t);
            return;
        }

        // The credential is computed over this request, so it is built after the request and its
        // Contact are set. It is also kept in lastAuthorization for later REGISTERs.
        DigestCredential dc = new DigestCredential(register, challenge,
                triad.getUserId(), triad.getPassword());

        if (statusCode == 401)
            lastAuthorization = new Authorization(dc);
        else
            lastAuthorization = new ProxyAuthorization(dc);
        register.addHeader(lastAuthorization, true);

        account.addAdditionalHeaders(register);

        // Cleared before the closed and validity checks, so any further challenge is reported
        // rather than answered.
        this.sendFirstTime = false;

        // A closed client may still answer a challenge to its unREGISTER, but not one to a login.
        if (isClosed() && expires != 0) {
            Log.d(TAG, "only UnREGISTER can be send in closed state");
            return;
        }

        if (!isValidClient(this)) {
            return;
        }

        // Unlike sendRegister, this passes true to create and does not call
        // startInitialRequestTransmission; login and inProgress keep their values from the first
        // attempt.
        ct = ClientTransaction.create(register, ti, this, true, null);

        Log.d(TAG, "send register with authorization");
    }

    /**
     * Blocks for at most 32 s until callListener calls notifyAll, and returns at once if no
     * attempt is in progress. inProgress is checked while holding the monitor that callListener
     * notifies under, so a wake-up after the check is not missed. An interrupt ends the wait early
     * and is swallowed.
     */
    public void waitLoginDone() {
        synchronized (this) {
            if (inProgress) {
                try {
                    wait(32000);
                } catch (InterruptedException e) {
                }
            }
        }
    }

}
