/*
 * Keeps one saved digest challenge per realm and uses them to put Authorization or
 * Proxy-Authorization headers on SIP requests. rebuildRequestWithAuthentication reads the
 * WWW-Authenticate and Proxy-Authenticate challenges of a response and stores those the callbacks
 * hold credentials for. It then clones the original request, sets its CSeq and hands it to
 * useLastAuthentications, which signs it for every saved realm. A realm already saved is only
 * replaced after enableUpdateAuthentication has flagged it; until then a repeated challenge is
 * skipped as a credential failure.
 */
package com.oblezo.sip.stack.util;

import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.Authorization;
import com.oblezo.sip.stack.message.CSeq;
import com.oblezo.sip.stack.message.ProxyAuthenticate;
import com.oblezo.sip.stack.message.ProxyAuthorization;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.WWWAuthenticate;
import com.oblezo.sip.stack.message.auth.ClientAuthenticationCallbacks;
import com.oblezo.sip.stack.message.auth.DigestChallenge;
import com.oblezo.sip.stack.message.auth.DigestCredential;
import com.oblezo.sip.stack.message.auth.SecurityTriad;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class AuthPass implements Serializable {
    private static final String TAG = "AuthPass";
    static final long   serialVersionUID = 2343904329432L;


    /**
     * Realm to SavedChallenge for both server and proxy challenges, so a proxy challenge replaces
     * a server challenge of the same realm; the TreeMap keeps iteration in realm order.
     */
    Map savedChallenges = new TreeMap();



    public boolean isEmpty() {
        return savedChallenges.isEmpty();
    }

    public void clear() {
        savedChallenges.clear();
    }

    /**
     * Lets the next rebuild replace every saved challenge instead of treating a fresh challenge
     * for a known realm as rejected credentials.
     */
    public void enableUpdateAuthentication() {
        Iterator itr = savedChallenges.values().iterator();
        while (itr.hasNext()) {
            SavedChallenge sch;
            sch = (SavedChallenge) itr.next();
            sch.setUpdateEnabled();
        }
    }

    /**
     * Does nothing when cac is null; otherwise the request ends up with exactly one credential per
     * saved realm.
     */
    public void useLastAuthentications(SipRequest request, ClientAuthenticationCallbacks cac) throws SipException {
        if (savedChallenges != null && cac != null) {
            // Existing credentials are dropped first so a repeated call does not stack duplicate
            // headers.
            request.removeAuthorizations();
            request.removeProxyAuthorizations();
            Collection collection = savedChallenges.values();
            Iterator itr = collection.iterator();
            while (itr.hasNext()) {
                SavedChallenge sch;
                sch = (SavedChallenge) itr.next();
                DigestChallenge challenge = sch.getChallenge();
                String realm = challenge.getRealm();
                SecurityTriad triad = cac.getSecurityTriad(realm);
                String cnonce = sch.getCNonce();
                // The cnonce stays fixed per saved challenge while the nonce count comes from the
                // saved entry, which starts at 0 when stored.
                long nc = sch.getNextNC();
                DigestCredential credential = new DigestCredential(request, challenge, triad.getUserId(), triad
                        .getPassword(), cnonce, nc);
                if (sch.isProxy()) {
                    request.addHeader(new ProxyAuthorization(credential), true);
                } else {
                    request.addHeader(new Authorization(credential), true);
                }

            }
        }
    }
    /**
     * Returns null when cac is null or no challenge could be stored; the original request itself
     * is never changed.
     */
    public SipRequest rebuildRequestWithAuthentication(SipRequest originalRequest, long seqNumber, SipResponse response, ClientAuthenticationCallbacks cac) throws SipException {
        SipRequest newRequest;
        if (cac == null) {
            Log.d(TAG, "ClientAuthenticationCallbacks is null, can't rebuild request with authentication");
            newRequest = null;
        } else {

            WWWAuthenticate auth[] = response.getWWWAuthenticates();
            ProxyAuthenticate proxyAuth[] = response.getProxyAuthenticates();
            // Counts challenges stored by this call across both header kinds; zero means there is
            // nothing new to answer with.
            int updatedCounter = 0;
            int i = 0;
            for (i = 0; i < auth.length; i++) {
                DigestChallenge challenge = (DigestChallenge) auth[i].getChallenge();
                String realm = challenge.getRealm();

                SavedChallenge sch = (SavedChallenge) savedChallenges.get(realm);
                // Saved and not update-enabled means the credentials already sent for this realm
                // were challenged again, so they are not retried.
                if (sch != null && !sch.isUpdateEnabled()) {
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "wrong userId/password for realm: " + realm);
                    }
                } else {
                    SecurityTriad triad = cac.getSecurityTriad(realm);
                    // A null triad means the callbacks have no credentials for this realm and the
                    // challenge is not stored.
                    if (triad != null) {
                        updatedCounter++;
                        if (Log.isLoggable(TAG, Log.DEBUG)) {
                            Log.d(TAG, (sch == null ? "added" : "updated") + " challenge for realm:" + realm);
                        }
                        // Each stored challenge gets a fresh cnonce and a nonce count of 0.
                        String cnonce = DigestChallenge.generateRandomString("Example Corp 2002");
                        savedChallenges.put(realm, new SavedChallenge(false, challenge, cnonce, 0));
                    } else {
                        if (Log.isLoggable(TAG, Log.DEBUG)) {
                            Log.d(TAG, "unknown realm: " + realm);
                        }
                    }
                }
            }
            // Same handling as above, but entries are flagged as proxy so useLastAuthentications
            // emits Proxy-Authorization.
            for (i = 0; i < proxyAuth.length; i++) {
                DigestChallenge challenge = (DigestChallenge) proxyAuth[i].getChallenge();
                String realm = challenge.getRealm();

                SavedChallenge sch = (SavedChallenge) savedChallenges.get(realm);
                if (sch != null && !sch.isUpdateEnabled()) {
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "wrong password for realm: " + realm);
                    }
                } else {
                    SecurityTriad triad = cac.getSecurityTriad(realm);
                    if (triad != null) {
                        updatedCounter++;
                        if (Log.isLoggable(TAG, Log.DEBUG)) {
                            Log.d(TAG, (sch == null ? "added" : "updated") + " proxy challenge for realm:" + realm);
                        }
                        String cnonce = DigestChallenge.generateRandomString("Example Corp 2002");
                        savedChallenges.put(realm, new SavedChallenge(true, challenge, cnonce, 0));
                    } else {
                        if (Log.isLoggable(TAG, Log.DEBUG)) {
                            Log.d(TAG, "unknown realm: " + realm);
                        }
                    }
                }
            }
            if (updatedCounter == 0) {
                Log.d(TAG, "no updated challenges, can't rebuild request with authentication");
                newRequest = null;
            } else {
                newRequest = (SipRequest) originalRequest.clone();
                // The copied Via headers are dropped so the clone carries none of the original's.
                newRequest.removeVias();

                CSeq originalCSeq = originalRequest.getCSeq();
                // A seqNumber of 0 means the original CSeq plus one, e.g. original 5 gives 6; any
                // other value is used as given, e.g. 9 gives 9.
                long sequenceNumber = 0 == seqNumber ? originalCSeq.getSequenceNumber() + 1 : seqNumber;
                newRequest.setCSeq(new CSeq(sequenceNumber, originalCSeq.getMethod()));

                // Signs for all saved realms, including ones not updated by this response.
                useLastAuthentications(newRequest, cac);
            }
        }
        return newRequest;
    }

    /**
     * One line per realm, in realm order.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append("AuthPass ");
        Set entrySet = savedChallenges.entrySet();
        Iterator itr = entrySet.iterator();
        while (itr.hasNext()) {
            Map.Entry mapEntry = (Map.Entry) itr.next();
            String realm = (String) mapEntry.getKey();
            SavedChallenge sch = (SavedChallenge) mapEntry.getValue();
            sb.append(realm).append(' ').append(sch).append('\n');
        }
        return sb.toString();
    }
}
