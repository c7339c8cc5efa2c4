/*
 * Holds the signed-in Facebook identity (token, uid, name, session key and secret) and caches one
 * instance in a static field. save() writes it to a private preferences file and makes it the
 * cached instance only after the write succeeds. When nothing is cached, getInstanceOrRestore()
 * rebuilds the session from that file, and clearSavedSession() wipes both file and cache.
 * getInstance() never reads storage. refreshSessionSecret() changes the secret in memory only,
 * until save is called again.
 */
package com.dalsaren.fbphone;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.facebook.android.Facebook;
import com.oblezo.mvutil.Log;

public class FBSession {

    private static final String TAG = "FBSession";

    private static final String KEY = "facebook-session";

    private static final String TOKEN = "access_token";
    private static final String EXPIRES = "expires_in";
    private static final String UID = "uid";
    private static final String NAME = "name";
    private static final String SESSION_KEY = "key";
    private static final String SESSION_SECRET = "secret";

    // ref into shared prefs cached FB session
    private static FBSession singleton = null;

    private final Facebook fb;
    private final String uid;
    private final String name;
    private final String sessionKey;
    /**
     * Not final, because refreshSessionSecret replaces it.
     */
    private String sessionSecret;

    public FBSession(final Facebook fb, final String uid, final String name,
            final String sessionKey, final String sessionSecret) {
        super();
        this.fb = fb;
        this.uid = uid;
        this.name = name;
        this.sessionKey = sessionKey;
        this.sessionSecret = sessionSecret;
    }

    public Facebook getFb() {
        return fb;
    }

    public String getUid() {
        return this.uid;
    }

    public String getName() {
        return this.name;
    }

    public String getSessionKey() {
        return this.sessionKey;
    }

    public String getSessionSecret() {
        return this.sessionSecret;
    }

    /**
     * Persist the current session to the shared preferences
     * @param context Android application context
     * @return committed state
     */
    public boolean save(final Context context) {
        // MODE_PRIVATE keeps the file readable by this app only; commit writes synchronously and
        // reports whether the write succeeded.
        final SharedPreferences.Editor prefs = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
        prefs.putString(TOKEN, this.fb.getAccessToken());
        prefs.putLong(EXPIRES, this.fb.getAccessExpires());
        prefs.putString(UID, this.uid);
        prefs.putString(NAME, this.name);
        prefs.putString(SESSION_KEY, this.sessionKey);
        prefs.putString(SESSION_SECRET, this.sessionSecret);

        // The cache points at this instance only once the values are on disk, so memory and
        // storage stay in step.
        if (prefs.commit()) {
            Log.d(TAG, "Saving current FBSession in the cache: " + this.toString());
            FBSession.singleton = this;
            return true;
        }
        return false;
    }

    /**
     * Get the memory instance of the session
     * @return FB session
     */
    public static FBSession getInstance() {
        // An invalid token gives null but leaves the cached instance in place, so
        // getInstanceOrRestore also returns null until the session is saved again or cleared.
        if (FBSession.singleton == null) {
            return null;
        }
        if (!FBSession.singleton.getFb().isSessionValid()) {
          Log.d(TAG, "FB Session is invalid now!");
          return null;
        }
        return FBSession.singleton;
    }

    /**
     * Get the memory instance or restore from the shared preferences
     * @param context Android application context
     * @return FB session
     */
    public static FBSession getInstanceOrRestore(final Context context) {
        if (FBSession.singleton != null) {
            if (FBSession.singleton.getFb().isSessionValid()) {
                return FBSession.singleton;
            }
            return null;
        }

        // Reached only when nothing is cached; missing keys fall back to null and 0.
        final SharedPreferences prefs = context.getSharedPreferences(
                KEY, Context.MODE_PRIVATE);
        final Facebook fb = new Facebook();
        fb.setAccessToken(prefs.getString(TOKEN, null));
        fb.setAccessExpires(prefs.getLong(EXPIRES, 0));

        final String uid = prefs.getString(UID, null);
        final String name = prefs.getString(NAME, null);
        final String sessionKey = prefs.getString(SESSION_KEY, null);
        final String sessionSecret = prefs.getString(SESSION_SECRET, null);

        // A restore needs a valid token plus uid and name; the session key and secret may be null.
        if (fb.isSessionValid() && uid != null && name != null) {
            FBSession session = new FBSession(fb, uid, name, sessionKey,
                    sessionSecret);
            Log.d(TAG, "Restored session from shared preferences: " + session.toString());
            FBSession.singleton = session;
            return session;
        }
        return null;
    }

    @Override
    public String toString() {
        // the secret itself is never printed, since this text goes to the log
        return "FBSession{uid='" + uid + '\'' + ", name='" + name + '\'' + ", sessionKey='" + sessionKey + '\'' + ", sessionSecret='" + (sessionSecret == null ? null : "***") + '\'' + '}';
    }

    /**
     * Removes every stored key and drops the cache, so both getters return null afterwards.
     */
    public static void clearSavedSession(final Context context) {
        final SharedPreferences.Editor prefs = context.getSharedPreferences(
                KEY, Context.MODE_PRIVATE).edit();
        prefs.clear();
        prefs.commit();
        Log.d(TAG, "Clearing current FBSession");
        FBSession.singleton = null;
    }

    /**
     * Calls the auth.promoteSession API method for a new secret; a null reply or any throwable
     * leaves the old secret in place.
     */
    public void refreshSessionSecret() {
        // call auth.promoteSession to get a new session secret
        final Bundle b = new Bundle();
        b.putString("method", "auth.promoteSession");

        String res = null;
        try {
            res = this.fb.request(b);
            if (res == null)
                Log.d(TAG, "Sorry, but promoteSession returned null. Access token is probably invalid now.");
            else {
                // Strips the first and last characters of the reply, so a quoted reply "abc"
                // becomes abc; the new secret is not persisted here.
                this.sessionSecret = res.substring(1, res.length() - 1);
                Log.d(TAG, "Session secret refreshed!");
            }
        } catch (Throwable t) {
            Log.d(TAG, "Unable to refresh the session secret by calling promoteSession", t);
        }
    }
}
