/*
 * Holds one SIP account's identity (user name, display name, domain, proxy URL) with its
 * registration state, call and redirection settings, credentials and extra request headers. The
 * constructor gives each account a one-letter signature from a global counter, which toString
 * shows next to the user name. The proxy's transport info is resolved lazily by getTI and cached
 * until resetProxyTI clears it. The account keeps references to a registration client and an
 * optional UDP keep-alive client. It answers credential lookups from its security triads, falling
 * back to a triad whose realm is empty.
 */
package com.oblezo.miniphone;

import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipHeader;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipURL;
import com.oblezo.sip.stack.message.auth.SecurityTriad;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class Account {
    private static final String TAG = "MVAccount";

    private List<SipHeader> additionalHeaders;
    private boolean useCompressionServer;

    private String userName;
    private String displayName;
    private String domain;
    private String proxyURL;
    private String signature;

    private RegistrationClient registrationClient;
    /**
     * Values follow getStateName: 0 is unregistered, 1 is registered, and anything else reads as
     * initialized; a new account starts at 0.
     */
    private int registrationState = 0;

    private TransportInfo proxyTI;
    private boolean useProxy = true;
    private boolean useProxyRegistration = true;
    private boolean useOutboundInDialog = true;
    private boolean makeCallIfNotRegistered = true;
    private boolean acceptCallIfNotRegistered = true;
    private int registerExpires = 3600;
    private String callRedirectionOnBusy = null;
    private String callRedirectionOnNoAnswer = null;
    private int callRedirectionOnNoAnswerTimeout = 0;
    private String callRedirectionUnconditional = null;

    private UdpKeepAliveClient udpKeepAliveClient;
    /**
     * Shared by every Account instance and changed only inside the synchronized getNextSeqNumber,
     * so concurrent constructors each get a distinct number.
     */
    private static int globalSequenceNumber = 0;

    //security triads
    List securityTriads = new ArrayList();

    // application custom
    Object userData;

    public Account(String a_userName, String a_displayName, String a_domain, String a_proxyDnsURL) {
        userName = a_userName;
        displayName = a_displayName;
        domain = a_domain;
        proxyURL = a_proxyDnsURL;


        // Maps the counter onto a lowercase letter: the first account gets 1 % 26 + 97 = 98, which
        // is 'b', and the 26th gets 0 + 97, which is 'a'. Signatures therefore repeat after 26
        // accounts and are not unique.
        int sig_val = (getNextSeqNumber() % 26) + 97;
        char sign_c = (char)sig_val;
        signature = new String(new char[] {sign_c});
    }

    /**
     * The first call creates and starts the keep-alive client. Later calls only change the
     * interval of the running client, so calling this repeatedly never starts a second client.
     */
    public void startUdpKeepAlive(int interval) {
        if (udpKeepAliveClient == null) {
            udpKeepAliveClient = new UdpKeepAliveClient(this, interval);
            udpKeepAliveClient.start();
        } else {
            udpKeepAliveClient.setInterval(interval);
        }
    }

    public void stopUdpKeepAlive() {
        if (udpKeepAliveClient != null) {
            udpKeepAliveClient.stop();
        }
        // Cleared after stopping, so the next startUdpKeepAlive builds a fresh client instead of
        // changing the interval on a stopped one.
        udpKeepAliveClient = null;
    }

    protected static synchronized int getNextSeqNumber() {
        globalSequenceNumber += 1;
        return globalSequenceNumber;
    }

    public String getSignature() {
        return signature;
    }

    public synchronized void setRegistrationClient(RegistrationClient rc) {
        registrationClient = rc;
    }

    public synchronized RegistrationClient getRegistrationClient() {
        return registrationClient;
    }

    public void closeRegistrationClient() {
        // The field is copied and cleared before close() runs, so callers such as
        // isRegistrationInProgress already see no client while it is closing.
        RegistrationClient rc = registrationClient;

        registrationClient = null;

        if (rc != null) {
            rc.close();
        }
    }

    public void setUseCompressionServer(boolean url) {
        useCompressionServer = url;
    }

    public boolean isUseCompressionServer() {
        return useCompressionServer;
    }

    public void setAdditionalHeaders(List<SipHeader> headers) {
        additionalHeaders = headers;
    }

    public List<SipHeader> getAdditionalHeaders() {
        return additionalHeaders;
    }

    /**
     * Appends the configured headers in list order, then the client identity header when the
     * compression server flag is set. A null header list is skipped, and nothing is added when
     * both are unset.
     */
    public void addAdditionalHeaders(SipRequest r) throws SipException {
        if (additionalHeaders != null) {
            Iterator<SipHeader> i = additionalHeaders.iterator();
            while (i.hasNext()) {
                SipHeader h = i.next();
                r.addHeader(h, false);
            }
        }

        if (useCompressionServer) {
            MiniphoneUtils.addHeaderXClientIdentity(r);
        }
    }

    public String getUserName() {
        return userName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDomain() {
        return domain;
    }

    public String getProxyDnsURL() {
        return proxyURL;
    }

    /**
     * Resolves the proxy only on the first call, or on the first call after resetProxyTI; every
     * other call returns the cached value without any lookup.
     */
    public TransportInfo getTI() throws SipException {
        if (proxyTI == null) {
            Log.w(TAG, "Going to get TI for " + proxyURL);
            proxyTI = TransportManager.getTI(new SipURL(proxyURL));
            // Arrays.asList gives a list view that writes through to its backing array, so this
            // shuffle reorders the array returned by getRemoteAddresses in place.
            Collections.shuffle(Arrays.asList(proxyTI.getRemoteAddresses()));
            // If no usable remote address is found starting from index 0, a SipException is raised
            // to the caller.
            if (proxyTI.searchUsableRemoteAddress(0) == false) {
                throw new SipException("no remote addresses for used listen points:" + proxyTI);
            }
            Log.w(TAG, "TI after shuffle " + proxyTI);
        }
        return proxyTI;
    }

    /**
     * Forces the next getTI call to resolve proxyURL again.
     */
    public void resetProxyTI() {
        proxyTI = null;
    }

    public Object getUserData() {
        return userData;
    }

    public void setUserData(Object userData) {
        this.userData = userData;
    }

    public void setRegisterExpires(int v) {
        registerExpires = v;
    }

    public int getState() {
        return registrationState;
    }

    protected void setState(int v) {
        registrationState = v;
    }

    public boolean isUseProxy() {
        return useProxy;
    }

    public boolean isUseProxyRegistration() {
        return useProxyRegistration;
    }

    public boolean isUseOutboundInDialog() {
        return useOutboundInDialog;
    }

    public boolean isMakeCallIfNotRegistered() {
        return makeCallIfNotRegistered;
    }

    public boolean isAcceptCallIfNotRegistered() {
        return acceptCallIfNotRegistered;
    }

    public int getRegisterExpires() {
        return registerExpires;
    }

    public String getCallRedirectionOnBusy() {
        return callRedirectionOnBusy;
    }

    public String getCallRedirectionOnNoAnswer() {
        return callRedirectionOnNoAnswer;
    }

    public int getCallRedirectionOnNoAnswerTimeout() {
        return callRedirectionOnNoAnswerTimeout;
    }

    public String getCallRedirectionUnconditional() {
        return callRedirectionUnconditional;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Account ");
        sb.append(userName);

        sb.append("-").append(signature);

        if (displayName != null) {
            sb.append(" (");
            sb.append(displayName);
            sb.append(")");
        }
        sb.append(" ");
        sb.append(getStateName(getState()));
        return sb.toString();
    }

    public static String getStateName(int state) {
        String s;
        switch (state) {
            case 0:
                s = "unregistered";
                break;
            case 1:
                s = "registered";
                break;
            default:
                s = "initialized";
                break;
        }
        return s;
    }

    public void addSecurityTriad(SecurityTriad st) {
        securityTriads.add(st);
    }

    public void clearSecurityTriads() {
        securityTriads.clear();
    }

    /**
     * The returned list cannot be modified by the caller, but later calls to addSecurityTriad or
     * clearSecurityTriads still show through it.
     */
    public List getSecurityTriads() {
        return Collections.unmodifiableList(securityTriads);
    }

    /** Finds the security triad for the given realm, falling back to the default realm credentials */
    public SecurityTriad getSecurityTriad(String realm) {
        // Returns the first triad whose realm equals the requested realm, ignoring case. Only when
        // none matches does it fall back to a copy of the empty-realm credentials, and it returns
        // null if that copy is also missing.
        synchronized (securityTriads) {
            Iterator itr = securityTriads.iterator();
            SecurityTriad st;
            while (itr.hasNext()) {
                st = (SecurityTriad) itr.next();
                if (st.getRealm().equalsIgnoreCase(realm)) {
                    return st;
                }
            }
        }

        // check default domain
        SecurityTriad st = getDefaultRealmSecurityTriad(realm);
        if (st != null) {
            return st;
        }
        return null;    // not found
    }

    /**
     * This method looks for default realm ("") credentials. If they are
     * found, the realm is replaced with the given realm.
     */
    public SecurityTriad getDefaultRealmSecurityTriad(String searchRealm) {
        // Triads with a null realm are skipped, and the first triad with a zero-length realm wins.
        // Because a new triad is returned, the stored default entry keeps its empty realm.
        synchronized (securityTriads) {
            Iterator itr = securityTriads.iterator();
            while (itr.hasNext()) {
                SecurityTriad st = (SecurityTriad) itr.next();
                String realm = st.getRealm();
                if (realm != null && realm.length() == 0) {
                    return new SecurityTriad(searchRealm, st.getUserId(), st.getPassword());
                }
            }
        }
        return null;
    }

    /**
     * Needs both realm and user id to match, each ignoring case, and returns only the password.
     * Unlike getSecurityTriad there is no empty-realm fallback, so a missing match returns null.
     */
    public String getUserPassword(String realm, String userId, SipRequest request) {
        synchronized (securityTriads) {
            Iterator itr = securityTriads.iterator();
            SecurityTriad st;
            while (itr.hasNext()) {
                st = (SecurityTriad) itr.next();
                if (st.getRealm().equalsIgnoreCase(realm) && st.getUserId().equalsIgnoreCase(userId)) {
                    return st.getPassword();
                }
            }
        }
        return null;    // not found
    }

    public boolean isRegistrationInProgress() {
        // The field is read once into a local, so a concurrent closeRegistrationClient that nulls
        // it between the null check and the call cannot cause a NullPointerException.
        RegistrationClient registrationClientRef = registrationClient;
        if (registrationClientRef == null) {
            return false;
        }
        return registrationClientRef.isRegistrationInProgress();
    }
}
