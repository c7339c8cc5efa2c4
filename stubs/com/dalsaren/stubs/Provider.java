/*
 * Stand-in for the provider's back office as its two servers share it: the user accounts of the
 * ARS (account registration server), the terms of service, the latest client version known to the
 * CMS (distribution server) and the SIP accounts it hands out. ArsStandIn and CmsStandIn serve
 * this state; the SIP and Facebook stand-ins and the tests may read and set it.
 *
 * Run both servers: java com.dalsaren.stubs.Provider [cmsPort [arsPort [sipPort]]] (0 = ephemeral).
 */
package com.dalsaren.stubs;

import com.oblezo.mvutil.enums.TransportType;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Provider {

    /** A user of the provider: the Facebook user, its CMS identifier and its SIP account. */
    public static final class Account {
        public final String fbUserId;
        public final String uid;
        public final String sipUser;
        public final String sipPassword;
        volatile String acceptedTos;
        volatile boolean associated;

        Account(String fbUserId, String uid, String sipPassword) {
            this.fbUserId = fbUserId;
            this.uid = uid;
            this.sipUser = "fb" + fbUserId;
            this.sipPassword = sipPassword;
        }

        public String getAcceptedTos() {
            return acceptedTos;
        }

        /** Whether the ARS associated a device with this user, which lets the CMS hand out the SIP account. */
        public boolean isAssociated() {
            return associated;
        }
    }

    private final Map<String, Account> byFbUser = new ConcurrentHashMap<String, Account>();
    private final Map<String, Account> byUid = new ConcurrentHashMap<String, Account>();
    private final SecureRandom random = new SecureRandom();

    private volatile String tosVersion = "1.0";
    private volatile String latestClientVersion = "1.0.0";
    private volatile boolean criticalUpdate;
    private volatile String updateLink = "market://details?id=com.dalsaren.fbphone";
    private volatile int sipPort = 5060;
    private volatile TransportType sipTransport = TransportType.UDP;
    private volatile String sipDomain = "127.0.0.1";
    private volatile int arsFailure;
    volatile String arsUrl;

    public final ArsStandIn ars = new ArsStandIn(this);
    public final CmsStandIn cms = new CmsStandIn(this);

    /** Records a user (as the ARS createAccountUser does) who accepted the given TOS version. */
    public synchronized Account createAccount(String fbUserId, String acceptedTos) {
        Account account = byFbUser.get(fbUserId);
        if (account == null) {
            account = new Account(fbUserId, "cms-" + Long.toHexString(random.nextLong()), Long.toHexString(random.nextLong()));
            byFbUser.put(fbUserId, account);
            byUid.put(account.uid, account);
        }
        account.acceptedTos = acceptedTos;
        return account;
    }

    public Account account(String fbUserId) {
        return fbUserId == null ? null : byFbUser.get(fbUserId);
    }

    public Account accountByUid(String uid) {
        return uid == null ? null : byUid.get(uid);
    }

    public Account accountBySipUser(String sipUser) {
        for (Account a : byFbUser.values()) {
            if (a.sipUser.equals(sipUser)) {
                return a;
            }
        }
        return null;
    }

    public String getTosVersion() {
        return tosVersion;
    }

    public void setTosVersion(String tosVersion) {
        this.tosVersion = tosVersion;
    }

    public String getLatestClientVersion() {
        return latestClientVersion;
    }

    public void setLatestClientVersion(String latestClientVersion) {
        this.latestClientVersion = latestClientVersion;
    }

    public boolean isCriticalUpdate() {
        return criticalUpdate;
    }

    public void setCriticalUpdate(boolean criticalUpdate) {
        this.criticalUpdate = criticalUpdate;
    }

    public String getUpdateLink() {
        return updateLink;
    }

    public void setUpdateLink(String updateLink) {
        this.updateLink = updateLink;
    }

    public int getSipPort() {
        return sipPort;
    }

    public void setSipPort(int sipPort) {
        this.sipPort = sipPort;
    }

    public TransportType getSipTransport() {
        return sipTransport;
    }

    public void setSipTransport(TransportType sipTransport) {
        this.sipTransport = sipTransport;
    }

    public String getSipDomain() {
        return sipDomain;
    }

    public void setSipDomain(String sipDomain) {
        this.sipDomain = sipDomain;
    }

    /** The HTTP status the ARS answers every request with, as a failing server does (0, the default: it serves). */
    public int getArsFailure() {
        return arsFailure;
    }

    public void setArsFailure(int status) {
        this.arsFailure = status;
    }

    /** The ARS base URL the CMS gives out (set when the ARS stand-in starts). */
    public String getArsUrl() {
        return arsUrl;
    }

    /** Compares dot-separated numeric versions ("1.2" < "1.10", "1.0" == "1.0.0"). */
    public static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    public void stop() {
        cms.stop();
        ars.stop();
    }

    public static void main(String[] args) throws IOException {
        Provider provider = new Provider();
        if (args.length > 2) {
            provider.setSipPort(Integer.parseInt(args[2]));
        }
        int cmsPort = provider.cms.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        int arsPort = provider.ars.start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("CMS " + provider.cms.getUrl() + " (port " + cmsPort + ")");
        System.out.println("ARS " + provider.getArsUrl() + " (port " + arsPort + ")");
    }
}
