/*
 * Connects the app's call and login features to a SIP phone stack through one shared Phone object,
 * and keeps all of its own state in static fields. Callers name each call by a string uid. That
 * uid is stored as the Session's user data, and getSession scans the phone's sessions to map it
 * back to a Session. Static methods start the actions: call, accept, reject, hold, hangup and
 * login. The one instance, registered by initPhone, receives stack callbacks and passes them on to
 * application callbacks, ringing, the active-call lock and call history. initPhone must run before
 * the stack is used, and reinitPhone applies network, codec and route settings again and logs in
 * after connectivity changes.
 */
package com.dalsaren.fbphone;

import android.content.Context;
import android.os.Build;

import com.oblezo.android.AlarmScheduledExecutorService;
import com.oblezo.android.media.AudioEngineConnection;
import com.oblezo.android.media.RTPSession;
import com.oblezo.android.media.service.IAudioEngineService;
import com.oblezo.miniphone.Account;
import com.oblezo.miniphone.Phone;
import com.oblezo.miniphone.PhoneListener;
import com.oblezo.miniphone.Session;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.Utils;
import com.oblezo.sdp.util.SupportedCodec;
import com.oblezo.sdp.util.UsingCodec;
import com.oblezo.sip.resolver.SipDnsResolver;
import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.SipUserAgent;
import com.oblezo.sip.stack.dialog.Dialog;
import com.oblezo.sip.stack.dialog.DialogState;
import com.oblezo.sip.stack.message.From;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.auth.SecurityTriad;
import com.oblezo.sip.stack.transaction.ClientInviteTransaction;
import com.oblezo.sip.stack.transaction.ServerInviteTransaction;
import com.oblezo.sip.stack.transaction.TransactionManager;
import com.oblezo.sip.stack.transaction.TransactionState;
import com.oblezo.sip.stack.transport.TransportManager;
import com.oblezo.sip.stack.util.SipConfiguration;
import com.oblezo.sip.stack.util.SipTimer;
import com.dalsaren.fbphone.callbacks.CallBackHandler;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.ResolverConfig;

/**
 * The only instance is sipAdapter; it gives the stack a PhoneListener to call, while every other
 * member is static.
 */
public class SIPAdapter implements PhoneListener {
    /**
     * Reason code that hangup passes to terminated when it ends an incoming call that was still
     * opening or early, in place of the reason 5 it uses otherwise.
     */
    public static final int TERMINATED_OUR_REJECT = 10;
    
    private static final String TAG = "SIPAdapter";
    /**
     * Prefix that getPhoneUser adds to a uid to form the SIP user part of an outgoing call, and
     * that getUID strips from a caller's user name.
     */
    private static final String OUT_PHONE_NAME_PREFIX = "0vf_";
    
    /**
     * Sole listener instance; initPhone registers it with the phone, and hangup and hangupAllCalls
     * call its terminated method directly.
     */
    private static final SIPAdapter sipAdapter = new SIPAdapter();
    
    /**
     * Set only after phone.init returns in initPhone, so a failed initialization leaves it false
     * and reinitPhone tries again on its next run.
     */
    private static boolean isInitialized;
    /**
     * Written by loginStateChanged through setLoginState and cleared by reinitPhone when there is
     * no usable network.
     */
    private static boolean isRegistered;
    /**
     * Mirrors the value last pushed to TransportManager by setSipEncryption.
     */
    private static boolean sipEncryption;
    /**
     * Chooses, in reinitPhone, whether predefinedRoute is applied after the first initialization.
     */
    private static boolean rtpCompression;
    
    /** counter active calls - if 0 --> unlock, if >0 --> lock */
    private static int activeCallCounter;
    
    /** network state */
    private static InetAddress lastLocalHost;
    /**
     * Together with lastLocalHost, these hold the values last passed to setNet; isNetChanged
     * compares against them, and clearNet resets only the host and port.
     */
    private static int lastLocalPort;
    private static InetAddress lastDnsHost1;
    private static InetAddress lastDnsHost2;
    
    /**
     * Counts loginStateChanged callbacks whose state did not change, so that only every other one
     * is forwarded; setLoginStateAndReset sets it back to zero.
     */
    private static int loginStateCounter;
    
    /**
     * Wi-Fi state saved when a call starts on 3G, just before Wi-Fi is turned off, so that
     * terminated can turn it back on after the last call ends.
     */
    private static boolean wasWifiEnabled;
    /**
     * Read by reinitPhone, which passes it to setPredefinedRoute after the first initialization
     * when RTP compression is on.
     */
    private static String predefinedRoute;
    
    /**
     * Shared stack phone object; every static method here works on this single instance.
     */
    private static final Phone phone = Phone.instance();
    
    public static boolean isSipEncryption() {
        return sipEncryption;
    }
    
    /**
     * Writes the flag and the transport-wide setting together, so isSipEncryption matches what
     * outgoing transport uses.
     */
    private static void setSipEncryption(boolean set) {
        sipEncryption = set;
        TransportManager.setEncryptAllOutgoing(set);
    }
    
    private static boolean isRtpCompression() {
        return rtpCompression;
    }
    
    /**
     * Applies the compression flag in three places: audio engine encryption, the offered codec
     * list and the predefined SIP route.
     */
    private static void setRtpCompression(boolean set, String route) throws SipException {
        rtpCompression = set;
        
        // A missing or failing audio engine service is only logged, so the codec and route changes
        // below still run.
        try {
            IAudioEngineService gs = AudioEngineConnection.getService();
            if (gs != null) {
                Log.d(TAG, "GIPS: setRtpCompression");
                gs.setEncryption(set);
            } else {
                Log.w(TAG, "The Audio Engine Service is unavailable (crashed?)");
            }
        } catch (Throwable e) {
            Log.e(TAG, "Could not set encryption", e);
        }
        
        setCodecs(set);
        
        // The route is used only when compression is on; for example, setRtpCompression(false, r)
        // clears the route by passing null, whatever r is.
        String usedRoute = null; 
        if (set) {
            usedRoute = route;
        }
        setPredefinedRoute(usedRoute);
    }
    
    public static boolean isRegistered() {
        return isRegistered;
    }
    
    /**
     * Changes only the flag and leaves loginStateCounter as it is, unlike setLoginStateAndReset.
     */
    public static void setLoginState(boolean registered) {
        isRegistered = registered;
    }
    
    /**
     * Zeroing the counter makes the next unchanged-state callback forwarded, because 0 % 2 is 0.
     */
    public static void setLoginStateAndReset(boolean registered) {
        isRegistered = registered;
        loginStateCounter = 0;
    }
    
    /**
     * Only the first account is ever used. Any failure while fetching it, such as an empty account
     * list, becomes an IllegalStateException, so callers check isAccountSet first.
     */
    private static Account getAccount() {
        try {
            return phone.getAccounts().get(0);
        } catch (Throwable e) {
            throw new IllegalStateException("account did not set");
        }
    }
    
    /**
     * Diagnostic dump of every session with its uid, logged when a duplicate session for a uid is
     * detected.
     */
    private static String printSessions() {
        StringBuilder s = new StringBuilder(64);
        List<Session> sessions = phone.getSessions();
        for (Session s1 : sessions) {
            String uid = (String) s1.getUserData();
            s.append("session uid" + uid + " " + s1.toFullString() + "\n");
        }
        return s.toString();
    }
    
    /**
     * Linear scan over the phone's sessions. Sessions without user data never match, a null uid
     * never matches, and null is returned when no session matches.
     */
    private static Session getSession(String uid) {
        List<Session> sessions = phone.getSessions();
        for (Session session : sessions) {
            String s = (String) session.getUserData();
            if (s != null && s.equals(uid)) {
                return session;
            }
        }
        return null;
    }
    
    /**
     * Returns uids in the phone's session order; a session without user data adds a null entry.
     */
    public static List<String> getSessions() {
        List<Session> sessions = phone.getSessions();
        List<String> uids = new ArrayList<String>();
        for (Session session : sessions) {
            uids.add((String) session.getUserData());
        }
        return uids;
    }
    
    public static void clearAccounts() {
        phone.clearAccounts();
    }
    
    /**
     * Sends out a DTMF signal
     * 
     * @param uid call uid
     * @param dtmfIndex DTMF event index, 0..15
     */
    public static void sendDtmf(String uid, int dtmfIndex) {
        // The index range is checked only once a session exists, so an unknown uid does nothing
        // and raises no exception.
        Session session = getSession(uid);
        if (session != null) {
            RTPSession rtpSession = (RTPSession) session.getMedia();
            // The allowed range 0..15 matches the telephone-event fmtp "0-15" that setCodecs
            // offers.
            if (dtmfIndex < 0 || dtmfIndex > 15) {
                throw new IllegalArgumentException("wrong dtmfIndex " + dtmfIndex);
            }
            // Media is null while a call is held or before changedRTP starts RTP, and digits are
            // dropped in that case.
            if (rtpSession != null) {
                rtpSession.sendDtmf(dtmfIndex);
            }
        }
    }
    
    
    /**
     * Equality that accepts null: two nulls count as equal, and a null never equals a non-null
     * address.
     */
    private static boolean equalsHost(InetAddress host1, InetAddress host2) {
        if (host1 == null) {
            return host2 == null ? true : false;
        } else {
            return host1.equals(host2);
        }
    }
    
    public static boolean isPhoneInitialized() {
        return isInitialized;
    }
    
    /**
     * True while setNet last received a non-null local host; clearNet and setNet(null, ...) make
     * it false.
     */
    public static boolean isNetInitialized() {
        return lastLocalHost != null;
    }
    
    /**
     * True when the phone holds at least one account; login, logout and call use this before
     * calling getAccount.
     */
    public static boolean isAccountSet() {
        return phone.getAccounts().size() > 0;
    }
    
    /**
     * Network configuration has been changed
     */
    private static boolean isNetChanged(InetAddress localHost, int localPort, InetAddress dnsHost1, InetAddress dnsHost2) {
        // Checks local host, port and both DNS servers against the values setNet recorded; a
        // difference in any one of them reports a change.
        if (!equalsHost(localHost, lastLocalHost)) {
            return true;
        }
        if (localPort != lastLocalPort) {
            return true;
        }
        if (!equalsHost(dnsHost1, lastDnsHost1)) {
            return true;
        }
        if (!equalsHost(dnsHost2, lastDnsHost2)) {
            return true;
        }
        return false;
    }
    
    /**
     * Removes the listen point and forgets the host and port, but keeps the recorded DNS servers.
     */
    public static void clearNet() throws SipException {
        phone.setListenPoint(null, 0);
        lastLocalHost = null;
        lastLocalPort = 0;
    }
    
    /**
     * @param localHost localHost
     * @param localPort localPort
     * @param dnsHost1 dns server ip1
     * @param dnsHost2 dns server ip2
     * @return success
     */
    public static synchronized boolean setNet(InetAddress localHost, int localPort, InetAddress dnsHost1, InetAddress dnsHost2) throws SipException {
        Log.d(TAG, "setNet: init localHost=" + localHost + " dnsHost=" + dnsHost1 + "," + dnsHost2);
        
        // DNS servers are reconfigured only when the first is non-null. Two servers give their
        // host addresses joined by a comma, and a second server without a first is ignored.
        if (dnsHost1 != null) {
            String dnsHosts = dnsHost1.getHostAddress();
            if (dnsHost2 != null) {
                dnsHosts += "," + dnsHost2.getHostAddress();
            }
            
            // The dns.server property is read when ResolverConfig refreshes, and
            // Lookup.refreshDefault rebuilds the default lookup so later queries use the new
            // servers.
            System.setProperty("dns.server", dnsHosts);
            ResolverConfig.refresh();
            Lookup.refreshDefault();
        }
        
        phone.setListenPoint(localHost);
        phone.resetAccountsProxyTI();
        
        // These recorded values feed isNetInitialized and isNetChanged.
        lastLocalHost = localHost;
        lastLocalPort = localPort;
        lastDnsHost1 = dnsHost1;
        lastDnsHost2 = dnsHost2;
        
        // Every path that does not throw returns true.
        return true;
    }
    
    public static void closeAccountsRegistrationClients() {
        phone.closeAccountsRegistrationClients();
    }
    
    /**
     * Init configuration and run Phone
     */
    public static void initPhone() throws SipException {
        // Stack-wide limits and options are set first, ahead of SipUserAgent.initialize and
        // phone.init below.
        SipConfiguration.setUdpQueueMaxSize(200);
        SipConfiguration.setMinUdpParsers(2);
        SipConfiguration.setMaxUdpParsers(10);
        SipConfiguration.setMaxTcpConnections(10);
        SipConfiguration.setMaxTlsConnections(10);
        SipConfiguration.setTimerThreads(5);
        SipConfiguration.setViaRPortCheck(true);
        
        // The resolver is configured before it is installed as the transport resolver on the next
        // step.
        SipDnsResolver.setTimeout(30);
        SipDnsResolver.setAQueryDefault(false);
        
        TransportManager.setResolver(new SipDnsResolver());
        
        // A resource value of exactly "1" moves stack timers to the alarm-based executor with a
        // maximum delay of 0; any other value keeps the default timers.
        String s = VonageApplication.getContext().getString(R.string.use_alarm_timer);
        if ("1".equals(s)) {
            Log.d(TAG, "use alarm timer");
            SipTimer.setCustomScheduledExecutorService(AlarmScheduledExecutorService.getSelf());
            SipTimer.setMaxDelayMs(0L);
        }
        
        // The user agent layer is initialized before the listener, user agent string and
        // phone.init are set up.
        SipUserAgent.initialize();
        
        // For SIP CALLBACKs
        phone.setPhoneListener(sipAdapter);
        
        // Only the first two dot-separated parts of the version name are used. For example,
        // "3.2.7" gives "3.2", while a version with no dot makes parts[1] throw
        // ArrayIndexOutOfBoundsException.
        String[] parts = Utils.getVersionName(VonageApplication.getContext()).split("\\.");
        // Dashes and spaces in the OS release become underscores; for example, "4.0-beta 1"
        // becomes "4.0_beta_1".
        String r = Build.VERSION.RELEASE.replace('-', '_').replace(' ', '_');
        String userAgent = "Android-DalsaRen-" + parts[0] + "." + parts[1] + "-AndroidOS-" +  r;
        Phone.setUserAgent(userAgent);
        Phone.setAddUserAgentToAllMessages();
        
        // If the local host cannot be reset, the phone asks to reinitialize the network connection
        phone.setZeroHostHold(true);
        // When the phone cannot reset its local host, this runnable refreshes the network config
        // and reruns reinitPhone, and it logs any failure so that run never throws.
        phone.setResetNetworkConnection(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, "try to reset network connection");
                    VonageApplication.updateNetConfig();
                    reinitPhone(VonageApplication.getContext());
                } catch (Throwable e1) {
                    Log.e(TAG, "cannot reset network connection", e1);
                }
            }
        });
        
        // If any step up to here throws, isInitialized stays false, and reinitPhone will call
        // initPhone again.
        phone.init();
        
        isInitialized = true;
    }
    
    /**
     * Passes the route to the stack; setRtpCompression and reinitPhone pass null to clear it.
     */
    public static void setPredefinedRoute(String route) throws SipException {
        SipUserAgent.setPredefinedRoute(route);
    }
    
    /**
     * Clears both codec lists before adding, so repeated calls replace the offer and don't add
     * duplicate entries.
     */
    public static void setCodecs(boolean rtpCompression) {
        phone.clearSupportedAudioCodecs();
        phone.clearSupportedDtmfCodecs();
        
        // the G729 set is disabled, the iLBC/PCM set is always used
        if (false) {
            final int g729 = 18;
            SupportedCodec codec = new SupportedCodec("G729/8000", g729);
            phone.addSupportedAudioCodec(codec);
            
            final int telephoneEvent = 101;
            SupportedCodec dtmfCodec = new SupportedCodec("telephone-event/8000", telephoneEvent);
            dtmfCodec.setFmtp("0-15");
            phone.addSupportedDtmfCodec(dtmfCodec);
        } else {
            // iLBC goes first on dynamic payload type 114 with mode=30 (30 ms frames). PCMU and
            // PCMA follow on static payload types 0 and 8, in that order of addition.
            final int ilbc = 114;
            SupportedCodec codec = new SupportedCodec("ilbc/8000", ilbc);
            codec.setFmtp("mode=30");
            phone.addSupportedAudioCodec(codec);
            
            final int pcmuNumString = 0;
            SupportedCodec pcmuCodec = new SupportedCodec("PCMU/8000", pcmuNumString);
            phone.addSupportedAudioCodec(pcmuCodec);
            
            final int pcmaNumString = 8;
            SupportedCodec pcmaCodec = new SupportedCodec("PCMA/8000", pcmaNumString);
            phone.addSupportedAudioCodec(pcmaCodec);
            
            // DTMF is offered as telephone-event on dynamic payload type 101, with events 0-15
            // matching the range sendDtmf accepts.
            final int telephoneEvent = 101;
            SupportedCodec dtmfCodec = new SupportedCodec("telephone-event/8000", telephoneEvent);
            dtmfCodec.setFmtp("0-15");
            phone.addSupportedDtmfCodec(dtmfCodec);
        }
    }
    
    /**
     * Builds an account with one security triad whose first part is empty. The auth user can
     * differ from the SIP user name, and the log line leaves out the password.
     */
    private static void addAccount(String userName, String authUser, String password, String displayName, String proxyDomain, String proxyURL) throws SipException {
        Log.d(TAG, "addAccount userName=" + userName + " displayName=" + displayName + " proxyDomain=" + proxyDomain + 
                " authUserName=" + authUser + " proxyURL=" + proxyURL);
        Account account = new Account(userName, displayName, proxyDomain, proxyURL);
        SecurityTriad triad = new SecurityTriad("", authUser, password);
        account.addSecurityTriad(triad);
        phone.addAccount(account);
    }
    
    /**
     * Removes any account for the same user and adds a new one, so every field is replaced
     * together; when no account exists it simply adds one.
     */
    public static void updateAccount(String user, String userId, String password, String displayName, String proxyDomain, String proxyDnsUrl) throws SipException {
        Account account = phone.getAccountByUser(user);
        if (account != null) {
            phone.removeAccount(account);
        }
        addAccount(user, userId, password, displayName, proxyDomain, proxyDnsUrl);
    }
    
    /**
     * Make a call
     * 
     * @param uid callee uid
     * @param callerName display name
     */
    public static boolean call(String uid, String callerName) {
        if (!isAccountSet()) {
            return false; // we need to have the account set to make a call
        }
        Log.d(TAG, "call " + uid);
        
        // Each uid may have only one session, so a second call to the same uid is refused and the
        // current sessions are logged.
        Session session = getSession(uid);
        if (session != null) {
            Log.e(TAG, "outgoing session uid=" + uid + " is already exist");
            Log.e(TAG, "sessions: " + printSessions());
            return false;
        }
        
        // The callee address is the prefixed uid at a fixed domain; for example, uid "42" gives
        // getPhoneUser("42") followed by that domain.
        String callTo = getPhoneUser(uid) + "@f.uid.voip.example";
        try {
            session = phone.makeCall(getAccount(), callTo, callerName);
            session.setUserData(uid);  // this is unique id of the call
            // terminated reads this start time back to work out the call's duration for history.
            session.setUserData2(new Long(System.currentTimeMillis()));
            // Raised only after makeCall succeeds. terminated lowers it and releases the
            // active-call lock when it reaches zero.
            incrementCallCounter();
            VonageApplication.acquireActiveCallLock();
            // On 3G the current Wi-Fi state is saved and Wi-Fi is turned off for the call;
            // terminated turns it back on when it was on before.
            if (VonageApplication.isNetwork3G()) {
                wasWifiEnabled = VonageApplication.isWifiEnabled();
                VonageApplication.enableWifi(false);
            }
            return true;
        } catch (Throwable e) {
            Log.e(TAG, "error during call", e);
            return false;
        }
    }
    
    /**
     * Puts every other active session that is not already held on hold. With only one session,
     * nothing happens.
     */
    private static void setAllSessionsOnHoldExcept(Session s1) {
        List<Session> sessions = phone.getSessions();
        if (sessions.size() > 1) {
            for (Session s2 : sessions) {
                if (s2 == s1) {
                    continue;
                } else if (s2.isActive()) {
                    if (!s2.isHoldFlag()) { // is not already on hold
                        String uid1 = (String) s1.getUserData();
                        String uid2 = (String) s2.getUserData();
                        Log.d(TAG, "accept second call uid=" + uid1 + " set the first call uid=" + uid2 + " on hold");
                        hold(uid2, true);
                    }
                }
            }
        }
    }
    
    /**
     * @param uid calling uid
     * @return success
     */
    public static boolean accept(String uid) {
        Log.d(TAG, "accept " + uid);
        Session session = getSession(uid);
        if (session == null) {
            return false;
        }
        
        // Other active calls are put on hold and all ringing and beeping stops before this call is
        // answered.
        setAllSessionsOnHoldExcept(session);
        VonageApplication.stopIncomingCallRing();
        VonageApplication.stopOutgoingCallBeeping(uid);
        try {
            session.accept();
            // The established callback also fires from callProgress on a 200 response; accept
            // fires it for the answering side.
            FBUser friend = VonageAdapter.getFriend(uid);
            if (CallBackHandler.fbEstablishedCallback != null) {
                CallBackHandler.fbEstablishedCallback.establishedCall(friend);
            }
            
            return true;
        } catch (Throwable e) {
            Log.e(TAG, "accept", e);
        }
        return false;
    }

    /**
     * Based on the counter, which incomingSession raises even for calls it then rejects;
     * terminated lowers it.
     */
    public static boolean isInActiveCall() {
        return activeCallCounter > 0;
    }
    /**
     * Counts every session the phone holds, including ringing and held ones, so any two sessions
     * give true.
     */
    public synchronized static boolean isTheSecondCall() {
        List<Session> sessions = phone.getSessions();
        return sessions.size() >= 2;
    }
    
    private static void incrementCallCounter() {
        activeCallCounter++;
        Log.d(TAG, "++ Active call counter is now: " + activeCallCounter);
    }
    private static void decrementCallCounter() {
        activeCallCounter--;
        Log.d(TAG, "-- Active call counter is now: " + activeCallCounter);
    }
    
    public static void ringing(String uid) {
        Log.d(TAG, "ringing " + uid);
        Session session = getSession(uid);
        if (session != null) {
            try {
                session.ringing();
            } catch (Throwable e) {
                Log.e(TAG, "ringing", e);
            }
        }
    }
    
    /**
     * Uses 486, the SIP Busy Here response.
     */
    public static void reject(String uid) {
        reject(uid, 486);
    }
    
    /**
     * An unknown uid is ignored. Ringing and beeping stop before the response is sent, and a
     * failure while sending is only logged.
     */
    public static void reject(String uid, int code) {
        Log.d(TAG, "reject uid=" + uid + " code=" + code);
        Session session = getSession(uid);
        if (session != null) {
            VonageApplication.stopIncomingCallRing();
            VonageApplication.stopOutgoingCallBeeping(uid);
            try {
                session.reject(code);
            } catch (Throwable e) {
                Log.e(TAG, "reject", e);
            }
        }
    }
    
    /**
     * Going on hold closes and detaches the RTP media before re-inviting. Going off hold leaves
     * media null, and changedRTP creates a new RTP session once audio codecs are negotiated again.
     */
    public static boolean hold(String uid, boolean hold) {
        Log.d(TAG, "hold uid=" + uid + (hold ? " ON" : " OFF"));
        Session session = getSession(uid);
        if (session == null) {
            Log.d(TAG, "cannot get session with the uid !");
            return false;
        }
        try {
            if (hold) {
                RTPSession.close(session.getMedia());
                session.setMedia(null);
            } 
            session.hold(hold);
            return true;
        } catch (Throwable e) {
            Log.e(TAG, "hold error", e);
        }
        return false;
    }
    
    /**
     * Hang up the existing call
     * 
     * @param uid - friend uid
     * @param statusCode -- status code for rejected call
     * @return if session exist
     */
    public static boolean hangup(String uid, int statusCode) {
        Log.d(TAG, "hangup " + uid);
        Session session = getSession(uid);
        // With no session, the terminated callback still fires with reason 5 and no phrase, so
        // listeners learn that the call ended.
        if (session == null) {
            Log.e(TAG, "No session in hangup?!");
            notifyTerminatedCallCallbacks(
                    VonageAdapter.getFriend(uid),
                    5,
                    null);
            return false;
        }

        VonageApplication.stopIncomingCallRing();
        boolean isRejected = false;
        
        // Only zero versus nonzero matters here: any nonzero statusCode closes the session with
        // 486.
        if (statusCode != 0) { // in case of rejection
            session.setCloseStatusCode(486);
        }
        
        Dialog dialog = session.getDialog();
        if (dialog != null) {
            // The dialog state is read before hangup changes it. An incoming dialog still opening
            // or early counts as our own reject, and an outgoing dialog still opening counts as an
            // unanswered outgoing attempt.
            boolean isOpenAsServer = dialog.isOpenAsServer();
            DialogState dialogState = dialog.getState();
            
            isRejected = isOpenAsServer && (dialogState == DialogState.OPENING || dialogState == DialogState.EARLY);
            boolean isCalling = !isOpenAsServer && dialogState == DialogState.OPENING;
                                                                    
            try {
                session.hangup(false);
            } catch (Throwable e) {
                Log.d(TAG, "error during hangup", e);
            }
            
            // if calling stopped (there still is an active transaction) then we should clean it
            if (isCalling) {
                // An outgoing INVITE transaction whose state is at or before TRYING in enum order
                // is cleaned and removed from the TransactionManager after the hangup.
                ClientInviteTransaction cit = (ClientInviteTransaction) dialog.getInitialTransaction();
                if (cit != null) {
                    final TransactionState currentState = cit.getState(); 
                    if (currentState.ordinal() <= TransactionState.TRYING.ordinal()) {
                        cit.clean();
                        TransactionManager.removeTransaction(cit);
                    }
                }
            }
        }
        
        // The session is freed first; terminated below uses only the Session object and its
        // dialog, not the phone's list.
        phone.freeSession(session);
        
        // Termination handling runs directly here: it lowers the call counter, writes history and
        // notifies listeners.
        sipAdapter.terminated(session, 
                isRejected ? TERMINATED_OUR_REJECT : 5);
        
        return true;
    }
    
    /**
     * fbTerminatedCallback is called without a null check, so it must be set before any call ends.
     */
    private static void notifyTerminatedCallCallbacks(FBUser remoteFriend, int terminationReason, String reasonPhrase) {
        CallBackHandler.fbTerminatedCallback.terminatedCall(remoteFriend, terminationReason, reasonPhrase);
    }
    
    /**
     * Starts registration
     */
    public static void login() {
        Log.d(TAG, "login");
        if (!isAccountSet()) {
            Log.d(TAG, "No account is set");
            return;
        }
        
        // The same phone.login call registers with true and unregisters with false.
        Account account = getAccount();
        phone.login(account, true /*means login*/);
    }
    
    /**
     * Clears registration
     */
    public static void logout() {
        Log.d(TAG, "logout");
        if (!isAccountSet()) {
            return;
        }
        Account account = getAccount();
        phone.login(account, false /*means logout*/);
    }
    
    /**
     * Mimics all calls being hung up.  Useful for when you need to end calls without involving the other side.
     */
    public static void hangupAllCalls() {
        // Stops the incoming ring once, then handles each session in turn and afterwards empties
        // the phone's session list.
        Log.d(TAG, "Hangup all calls!");
        VonageApplication.stopIncomingCallRing();
        List<Session> sessions = phone.getSessions();
        for (Session session : sessions) {
            // Each session closes with 486, is hung up locally and goes through terminated, so
            // counters, history and listeners are updated.
            session.setCloseStatusCode(486);
            session.hangup(false);
            sipAdapter.terminated(session, 5);
        }
        phone.clearAllSessions();
    }
    
    /**
     * True only for an unanswered incoming call: a dialog opened as server that is still opening
     * or early. An unknown uid or a missing dialog gives false.
     */
    public static boolean isIncomingCall(String uid) {
        Session s = getSession(uid);
        if (s == null) {
            return false;
        }
        
        Dialog d = s.getDialog();
        if (d == null) {
            return false;
        }
        
        DialogState dialogState = d.getState();
        return (dialogState == DialogState.EARLY || dialogState == DialogState.OPENING) && d.isOpenAsServer();
    }
    
    /**
     * The same test from the client side, meaning our own outgoing call that has not been answered
     * yet.
     */
    public synchronized static boolean isCalling(String uid) {
        Session s = getSession(uid);
        if (s == null) {
            return false;
        }
        
        Dialog d = s.getDialog();
        if (d == null) {
            return false;
        }
        
        DialogState dialogState = d.getState();
        return (dialogState == DialogState.EARLY || dialogState == DialogState.OPENING) && d.isOpenAsClient();
    }
    
    public synchronized static boolean isActiveCall(String uid) {
        Session s = getSession(uid);
        return (s == null) ? false : s.isActive();
    }
    
    /**
     * Returns the uid of the first active session that is not on hold, or null when there is none.
     */
    public synchronized static String getNoHoldSession() {
        List<Session> sessions = phone.getSessions();
        for (Session session : sessions) {
            if (session.isActive() && !session.isHoldFlag()) {
                return (String) session.getUserData();
            }
        }
        return null;
    }
    
    /**
     * incomingSession uses this to refuse a new call while any other session, incoming or
     * outgoing, is still opening or early. Sessions without a dialog are skipped.
     */
    public synchronized static boolean otherNotAnsweredCall(Session s) {
        List<Session> sessions = phone.getSessions();
        for (Session session : sessions) {
            if (session == s) {
                continue;
            }
            Dialog d = session.getDialog();
            if (d == null) {
                continue;
            }
            DialogState dialogState = d.getState();
            if (dialogState == DialogState.EARLY || dialogState == DialogState.OPENING) {
                Log.d(TAG, "found not answered call");
                return true;
            }
        }
        Log.d(TAG, "not found not answered call");
        return false;
    }
    
    /**
     * Reports the session's hold flag, which hold and changedRTP set; an unknown uid gives false.
     */
    public static boolean isHold(String uid) {
        Session s = getSession(uid);
        return (s == null) ? false : s.isHoldFlag();
    }
    
    // ---------- PhoneListener
    
    @Override
    public void callProgress(Session session, int statusCode) {
        // A 200 response means the outgoing call was answered, so local beeping stops and the
        // established callback fires when it is set.
        Log.d(TAG, "CALLBACK: call progress " + session + " statusCode=" + statusCode);
        if (statusCode == 200) {
            String uid = (String) session.getUserData();
            FBUser friend = VonageAdapter.getFriend(uid);
            Log.d(TAG, "establishedCall with " + friend);
            
            VonageApplication.stopOutgoingCallBeeping(uid);
            if (CallBackHandler.fbEstablishedCallback != null) {
                CallBackHandler.fbEstablishedCallback.establishedCall(friend);
            }
        } else if (statusCode >= 180 && statusCode < 190) {
            // Among 18x codes, 180 starts local beeping and 183 stops it; any other 18x code
            // changes nothing.
            String uid = (String) session.getUserData();
            if (statusCode == 180) {
                VonageApplication.startOutgoingCallBeeping(uid);
            }
            if (statusCode == 183) {
                VonageApplication.stopOutgoingCallBeeping(uid);
            }
        }
    }

    /**
     * Called when the negotiated media may have changed; it either keeps, stops or restarts RTP
     * for the session.
     */
    @Override
    public void changedRTP(Session session) {
        Log.d(TAG, "CALLBACK: changedRTP " + session);
        
        // ----- check audio parameters --------------------------------------------------------------------------------------
        
        List<UsingCodec> audioNow = session.getUsingAudioCodecs(true);
        List<UsingCodec> audioPrev = session.getUsingAudioCodecs(false);
        
        List<UsingCodec> dtmfNow = session.getUsingDtmfCodecs(true);
        List<UsingCodec> dtmfPrev = session.getUsingDtmfCodecs(false);
        
        // When neither the audio nor the DTMF codec list differs from the previous negotiation,
        // the running RTP session is kept as it is.
        if (audioNow.equals(audioPrev) && dtmfNow.equals(dtmfPrev)) {
            Log.d(TAG, "audio and dtmf are not changed");
            return;
        }
        
        Log.d(TAG, "rtp parameters changed");
        
        // From here on, any change closes the old RTP session before choosing between hold and a
        // new stream.
        RTPSession rtpSession = (RTPSession) session.getMedia();
        if (rtpSession != null) {
            rtpSession.close();
        }
        
        // -------------------------------------------------------------------------------------------------------------
        
        if (audioNow.size() == 0) { // set on hold
            Log.d(TAG, "audio is closed (on hold)");
            // An empty audio list is treated as a hold from the remote side. The flag and the hold
            // callback are set only on the first such change.
            if (!session.isHoldFlag()) {
                session.setHoldFlag(true);
                String uid = (String) session.getUserData();
                FBUser friend = VonageAdapter.getRoster().getFriend(uid);
                if (friend == null) {
                    Log.e(TAG, "incoming hold reinvite, cannot find in roster uid=" + uid);
                } else {
                    CallBackHandler.fbCallbacks.callHoldChanged(friend, true);
                }
            }
        } else { // unhold or press key
            try {
                // Leaving hold clears the flag and notifies listeners. If the uid is not in the
                // roster, the method returns before any new RTP session starts.
                if (session.isHoldFlag()) { // after hold
                    session.setHoldFlag(false);
                    String uid = (String) session.getUserData();
                    FBUser friend = VonageAdapter.getRoster().getFriend(uid);
                    if (friend == null) {
                        Log.e(TAG, "incoming unhold reinvite, cannot find in roster uid=" + uid);
                        return;
                    }
                    CallBackHandler.fbCallbacks.callHoldChanged(friend, false);
                }
            } catch (Throwable e) {
                Log.e(TAG, "hold->hormal error", e);
            }
            
            // start rtp session
            rtpSession = new RTPSession();
            session.setMedia(rtpSession);
            
            UsingCodec outAudio = audioNow.get(0);
            UsingCodec outDtmf = dtmfNow.size() != 0 ? dtmfNow.get(0) : null;
            try {
                rtpSession.start(outAudio, outDtmf, audioNow);
            } catch (Throwable e) {
                // If start fails, the session is closed and detached, so media stays null rather
                // than pointing at a stream that failed to start.
                Log.e(TAG, "start rtp session error", e);
                rtpSession.close();
                session.setMedia(null);
            }
        }
    }

    @Override
    public void incomingPRACK(Session session, SipRequest prack, SipResponse prackOK) {
        Log.d(TAG, "CALLBACK: incomingPRACK " + session);
    }

    @Override
    public void incomingSession(Session session) {
        try {
            // terminated is the only place the counter is lowered, so each reject below leaves it
            // raised until that runs.
            incrementCallCounter(); // may be later reject
            // A new call is refused with 486 while any other call is still unanswered.
            if (otherNotAnsweredCall(session)) {
                Log.i(TAG, "exist other not answered incoming or outgoing call");
                session.reject(486);
                return;
            }
            
            From from = session.getInitialRequest().getFrom();
            // The caller's SIP user name with the prefix stripped gives the uid; a name without
            // the prefix is used as it is.
            String phoneUser = from.getNameAddress().getAddress().getUserName();
            String uid = getUID(phoneUser);
            
            Log.d(TAG, "incoming session uid=" + uid);
            
            FBUser user = VonageAdapter.getFriend(uid);
            if (user == null) {
                Log.e(TAG, "incoming session uid=" + uid + " no friend found !");
                session.reject(486);
                return;
            }
            
            // A second session for a uid that already has one is refused, so getSession keeps
            // finding a single session for that uid.
            Session alreadyExist = getSession(uid);
            if (alreadyExist != null) {
                Log.e(TAG, "session for the uid=" + uid + " already exist, not open duplicated session");
                Log.d(TAG, "sessions: " + printSessions());
                session.reject(486);
                return;
            }
            
            // The uid and start time are stored before the GSM check, so a call rejected there
            // still carries them when terminated runs.
            session.setUserData(uid);  // this is unique id of the call
            session.setUserData2(new Long(System.currentTimeMillis()));
            
            if (VonageAdapter.isInGSMCall()) {
                // reject if GSM call exist
                Log.i(TAG, "incoming call during GSM call");
                session.reject(486);
                return;
            }
            
            // The ringing response is sent before the local ring starts.
            session.ringing();
            
            // startIncomingCallRing gets true for the first call and false when another session
            // already exists.
            boolean isFirstCall = !isTheSecondCall(); // note: the call could be already closed in this time
            if (isFirstCall) {
                Log.d(TAG, "start the first incoming call ringing...");
                VonageApplication.startIncomingCallRing(uid, true);
            } else {
                Log.d(TAG, "it's the second incoming call ringing..");
                VonageApplication.startIncomingCallRing(uid, false);
            }
            
            VonageApplication.acquireActiveCallLock();
            if (VonageApplication.isNetwork3G()) {
                if (!isTheSecondCall()) { // wrong to get wifi state when there is already 2 calls
                    wasWifiEnabled = VonageApplication.isWifiEnabled();
                }
                VonageApplication.enableWifi(false);
            }
            
            Log.d(TAG, "incomingCall from " + user);
            CallBackHandler.fbCallbacks.incomingCall(user);
        } catch(Exception e) {
            // Only Exception is caught here, so an Error thrown above passes on to the stack.
            Log.e(TAG, "Exception in incoming Session", e);
        }
    }

    @Override
    public void loginInProgress(Account account) {
        Log.d(TAG, "CALLBACK: loginInProgress " + account);
    }

    @Override
    public void loginStateChanged(Account account, int newState, int prvState, int reason) {
        // Only state 1 counts as logged in, and that state also releases the register lock.
        boolean isLoggedIn = (newState == 1);
        
        if (isLoggedIn) {
            Utils.releaseRegisterLock();
        }
        
        setLoginState(isLoggedIn);
        Log.d(TAG, "CALLBACK: loginStateChanged " + account + 
                " newState=" + Account.getStateName(newState) + " prevState=" + Account.getStateName(prvState));
        // A change of state is always forwarded. A repeated state is forwarded every other time
        // through loginStateCounter: counter 0 forwards, 1 skips, 2 forwards.
        if (prvState != newState || loginStateCounter++ % 2 == 0) {
            VonageAdapter.updateNotification(VonageAdapter.Notify.APPLICATION_STATE);
            CallBackHandler.fbCallbacks.sipLoginStateChanged(isLoggedIn);
        }
    }

    @Override
    public int redirectConfirmation(Session session, String[] redirectDirections) {
        Log.d(TAG, "CALLBACK: redirectConfirmation " + session);
        return 0; // if you want to redirect, return the redirectDirections[index of 1,2...]
    }
    
    /**
     * Classifies calls for history: 2 when the dialog was opened as client, 1 for an incoming call
     * whose final response was 2xx, and 3 for any other incoming call. If the dialog can't be
     * read, the call counts as outgoing.
     */
    private static int getCallType(Session session) {
        boolean isOutgoing = true;
        try {
            isOutgoing = session.getDialog().isOpenAsClient();
        } catch (Throwable e) {
            Log.e(TAG, "error during checking is outgoing call", e);
        }
        
        if (isOutgoing) {
            return 2;
        } else {
            try {
                ServerInviteTransaction sit = (ServerInviteTransaction) session.getDialog().getInitialTransaction();
                SipResponse sr = sit.getFinalResponse();
                if (sr != null && sr.isStatusCode2xx()) {
                    return 1;
                }
            } catch (Throwable e) {
                Log.e(TAG, "error during checking call type", e);
            }
            return 3;
        }
    }

    /**
     * Reached from the stack, and directly from hangup and hangupAllCalls.
     */
    @Override
    public void terminated(Session session, int reasonCode) {
        Log.d(TAG, "CALLBACK: terminated " + session + " reasonCode=" + reasonCode);
        
        // Every terminated session lowers the counter, including sessions without a uid.
        decrementCallCounter();
        
        // Media is closed first, so audio stops even for sessions that return early below.
        RTPSession.close(session.getMedia());
        session.setMedia(null);
        
        String uid = (String) session.getUserData();
        // A session without a uid skips ring handling, lock release, history and listener
        // notification.
        if (uid == null) {
            Log.d(TAG, "terminated session without UID");
            return;
        }
        
        VonageApplication.stopOutgoingCallBeeping(uid);
        FBUser remoteFriend = VonageAdapter.getFriend(uid);
        VonageApplication.stopIncomingCallRing();
        // The lock is released and Wi-Fi restored only once the counter reaches zero, so ending
        // one of two calls leaves both untouched.
        if (!isInActiveCall()) {
            VonageApplication.releaseActiveCallLock();
            if (VonageApplication.isNetwork3G() && wasWifiEnabled) {
                VonageApplication.enableWifi(true);
            }
        }
        
        Log.d(TAG, "terminatedCall  " + remoteFriend + " reason=" + reasonCode);
        
        FBUser local = VonageAdapter.getLocalUser();
        long stopTime = System.currentTimeMillis();
        Long start2 = (Long) session.getUserData2();
        // Duration comes from the start time stored as user data 2. Without it, start equals stop
        // and a zero-length call is recorded; for example, start 1000 ms and stop 61000 ms give a
        // 60 s call.
        long startTime = start2 != null ? start2.longValue() : stopTime;
        int callType = getCallType(session);
        String localUID = local.getUID();
        String remoteUID = uid;
        
        try {
            // A failure while writing history is logged and does not prevent the terminated
            // notification below.
            VonageAdapter.getDB().addCallHistory(localUID, remoteUID, remoteFriend.getName(), startTime, stopTime, callType);
        } catch (Throwable e) {
            Log.e(TAG, "cannot save call to history", e);
        }
        
        String reasonPhrase = null; // reasonPhrase is the original phrase got from the response
        // For reason 3, the reason phrase of the first final response on the outgoing INVITE
        // transaction goes to listeners. If that lookup fails, the phrase stays null.
        if (reasonCode == 3) {
            try {
                Dialog dialog = session.getDialog();
                ClientInviteTransaction cit = (ClientInviteTransaction) dialog.getInitialTransaction();
                SipResponse sr = cit.getFinalResponses()[0];
                reasonPhrase = sr.getReasonPhrase();
                int statusCode = sr.getStatusCode();
                Log.d(TAG, "terminated with statusCode=" + statusCode + 
                        "phrase=\"" + reasonPhrase + "\"");
            } catch (Throwable e) {
                Log.e(TAG, "cannot get server transaction status code", e);
            }
        }
        
        notifyTerminatedCallCallbacks(remoteFriend, reasonCode, reasonPhrase);
    }
    
    // ---------- /PhoneListener
    
    public static void setEncryptAllOutgoing(boolean set) {
        // Changes only the transport setting, leaving the sipEncryption field unchanged, so
        // isSipEncryption does not reflect this call.
        TransportManager.setEncryptAllOutgoing(set);
    }
    
    /**
     * reinitilizePhone
     * after network changed
     * 
     * @param context The Context that called the PHONE reinit
     */
    public static synchronized void reinitPhone(Context context) {
        try {
            if (!VonageApplication.isNetworkAvailable()) {
                // With no network, the listen point and recorded host are cleared and the app is
                // shown as logged out.
                Log.d(TAG, "no network");
                setNet(null, 0, null, null);
                setLoginState(false);
                VonageAdapter.updateNotification(VonageAdapter.Notify.APPLICATION_STATE);
                return;
            } else {
                if (VonageApplication.isNetwork3G()) {
                    // On 3G with 3G support off, a registered account is logged out before the
                    // listen point is cleared, and the app then runs without a SIP connection.
                    if (!VonageAdapter.is3GSupport()) {
                        Log.d(TAG, "connection 3G, but mode is3GSupport is false --> only Chat mode");
                        if (isRegistered()) {
                            logout();
                            
                            // give the logout a moment before the listen point is cleared
                            try {
                                Thread.sleep(1000);
                            } catch (Throwable e) {
                            }
                        }
                        
                        setNet(null, 0, null, null);
                        setLoginState(false);
                        VonageAdapter.updateNotification(VonageAdapter.Notify.APPLICATION_STATE);
                        return;
                    } else {
                        Log.d(TAG, "connection 3G, and 3G supported mode");
                    }
                }
                
                // Codecs and route are applied again right after the first initialization; the
                // route is predefinedRoute only when compression is on, and null otherwise.
                if (!isPhoneInitialized()) {
                    Log.d(TAG, "SIPAdapter init phone...");
                    initPhone();
                    
                    // need to be reset
                    setCodecs(isRtpCompression());
                    setPredefinedRoute(isRtpCompression() ? predefinedRoute : null);
                }
                
                // The listen point is set from the current network config with port 0. setNet's
                // result is logged and doesn't change what happens next.
                NetConfig nc = VonageApplication.getNetConfig();
                boolean netChanged = setNet(nc.getLocalIP(), 0, nc.getDNS1(), nc.getDNS2());
                if (!netChanged) {
                    Log.w(TAG, "Network did not changed!");
                }
                
                VonageAdapter.updateNotification(VonageAdapter.Notify.APPLICATION_STATE);
                // Login comes after setNet, so registration uses the new listen point.
                if (isAccountSet()) {
                    Log.d(TAG, "Calling SIPAdapter login");
                    login();
                } else {
                    Log.e(TAG, "Account is not set!!!");
                }
            }
        } catch (Throwable e) {
            // Any failure in the whole sequence ends up here and is only logged.
            Log.e(TAG, "reinit phone error", e);
        }
    }
    
    /**
     * Strips the prefix once when present and passes null through unchanged; for example, the
     * prefix followed by "abc" becomes "abc".
     */
    private static String getUID(String phoneUser) {
        if (phoneUser == null || OUT_PHONE_NAME_PREFIX.length() == 0) {
            return phoneUser;
        }
        
        return phoneUser.startsWith(OUT_PHONE_NAME_PREFIX) 
            ? phoneUser.substring(OUT_PHONE_NAME_PREFIX.length()) : phoneUser;
    }
    
    /**
     * Inverse of getUID for outgoing calls; getUID(getPhoneUser(u)) returns u for any non-null u.
     */
    private static String getPhoneUser(String uid) {
        return OUT_PHONE_NAME_PREFIX + uid;
    }
}
