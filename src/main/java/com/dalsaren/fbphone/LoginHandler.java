/*
 * Runs a Facebook login on the UI thread and reports the outcome to a caller waiting on a shared
 * LoginResult monitor. go() starts the authorize dialog with a new Facebook instance and keeps it
 * in a static field, so configurationChanged() can forward to it. On success, AppLoginListener
 * fetches /me asynchronously, fills in a session key and secret, records the user id in shared
 * preferences, saves an FBSession, then sets SUCCESS. Every outcome sets a LoginResult reason and
 * calls notify while holding the monitor, so the caller must wait on that same object.
 */
package com.dalsaren.fbphone;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.oblezo.mvutil.Log;

import org.json.JSONObject;

public class LoginHandler extends Handler 
{
    private static final String TAG = "MVLogin";
    private String key = "user";
    public static final String PREFS_NAME = "Users";
    private static String[] PERMISSIONS = new String[] { "xmpp_login", "offline_access", "user_status", "friends_status" , "publish_stream"};
    private static Facebook fb = null;
    /**
     * Space-separated list of user ids, read from and written back to the "user" preference.
     */
    public static String userList;
    /**
     * Only ever assigned false in this class, and it is static, so its value carries over between
     * logins in the same process.
     */
    public static boolean first = true;

    /**
     * Forwards to the instance created by the most recent go(); before any login fb is null and
     * this does nothing.
     */
    public static void configurationChanged() {
        if (fb != null) {
            fb.configurationChanged();
        }
    }

    @Override
    public void go(final Object sync) {
        Log.d(TAG, "go() function");
        Activity ac = getActivity();
        ac.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dispatcher.hideWebView();
                fb = new Facebook();
                fb.authorize(getActivity(), BuildInfo.FB_APP_ID, PERMISSIONS, new AppLoginListener(fb, (LoginResult) sync));
            }
        });
        Log.d(TAG, "end of go() function");
    }

    /**
     * Keeps the Facebook instance and result object of one attempt, so callbacks use them even if
     * a later go() replaces the static fb.
     */
    private class AppLoginListener implements Facebook.DialogListener {
        private final Facebook fb;
        private final LoginResult sync;

        public AppLoginListener(Facebook fb, LoginResult sync) {
            this.fb = fb;
            this.sync = sync;
        }

        @Override
        public void onCancel() {
            Log.d(TAG, "Login or Permissions request were cancelled by the user");

            // notify needs sync's monitor or it throws IllegalMonitorStateException; it wakes one
            // thread waiting on sync.
            synchronized (sync) {
                sync.setReason(LoginResult.Reason.USER_CANCELLED);
                sync.notify();
            }

        }

        @Override
        public void onComplete(final Bundle values) {
            Log.d(TAG, "onComplete login, bundle keys: " + values.keySet());

            // No reason is set until this request finishes, so the waiter stays blocked across
            // both the dialog and /me.
            new AsyncFacebookRunner(fb).request("/me", new AsyncRequestListener() {
                @Override
                public void onComplete(JSONObject me) {
                    Log.d(TAG, "--->>> " + me.toString());
                    String uid = me.optString("id");
                    String name = me.optString("name");
                    String sessionKey = values.getString("sessionKey");
                    String sessionSecret = values.getString("sessionSecret");

                    // Without a session key, derive one from the access token
                    if (sessionKey == null) {
                        // Any failure here, such as a token without "%7C" (index 1 out of range)
                        // or a missing access_token, is caught and logged, and the session is
                        // still built with the values held at that point.
                        try {
                            // The session key is the second "%7C"-separated part of the access token
                            sessionKey = values.getString("access_token").split("%7C")[1];
                            Log
                                    .d(TAG, "Extracted session key from the access token");

                            Bundle b = new Bundle();
                            b.putString("method", "auth.promoteSession");
                            sessionSecret = fb.request(b);
                            if (sessionSecret != null) {
                                // Drops the first and last characters of the response, so a
                                // 34-character reply leaves its 32 inner characters.
                                sessionSecret = sessionSecret.substring(1,
                                        sessionSecret.length() - 1);
                                Log.d(TAG, "A session secret was generated using auth.promoteSession");
                            } else {
                                Log.w(TAG,
                                        "[*] Sorry, but promoteSession returned null. Access token is probably invalid now.");
                            }
                        } catch (Throwable e) {
                            Log.e(TAG, "Can't extract session key and secret. No chat for you today.", e);
                        }
                    }

                    // Built even when sessionKey or sessionSecret is still null.
                    FBSession sess = new FBSession(fb, uid, name, sessionKey, sessionSecret);
                    SharedPreferences settings = getActivity().getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    // With the default " ", the split yields no entries, so nothing matches;
                    // appending "123 " then stores " 123 ", which later splits into "" and "123".
                    userList = settings.getString(key, " ");
                    String []tmp = userList.split(" ");
                    for(int i =0; i<tmp.length; i++) {
                        Log.d(TAG, tmp[i]);
                        if(tmp[i].equalsIgnoreCase(uid)){
                            Log.d(TAG, "Not first time for this user"); 
                            first = false;
                            break;
                        }
                    }
                    if(first) {
                        userList = userList + uid + " ";
                        editor.putString(key, userList);
                        // commit writes synchronously before the session is saved.
                        editor.commit();
                        Log.d(TAG, "first time for this user"); 
                    }

                    // Saved before SUCCESS is set and the waiter is woken.
                    sess.save(getActivity());

                    synchronized (sync) {
                        sync.setReason(LoginResult.Reason.SUCCESS);
                        sync.notify();
                    }
                }

                @Override
                public void onError(Throwable e) {
                    synchronized (sync) {
                        sync.setReason(LoginResult.Reason.FACEBOOK_ERROR);
                        sync.notify();
                    }
                }
            });
        }

        @Override
        public void onError(DialogError e) {
            Log.d(TAG, "dialog error: " + e);
            synchronized (sync) {
                // Dialog failures map to GENERAL_ERROR, unlike Facebook API errors.
                sync.setReason(LoginResult.Reason.GENERAL_ERROR);
                sync.notify();
            }
        }

        @Override
        public void onFacebookError(FacebookError e) {
            Log.d(TAG, "facebook error: " + e);
            synchronized (sync) {
                sync.setReason(LoginResult.Reason.FACEBOOK_ERROR);
                sync.notify();
            }
        }

    }
}
