// Stand-in for com.facebook.android.Facebook of Facebook's Android SDK, in the patched form this app was built
// with (no-arg constructor, configurationChanged()). authorize() signs FacebookStandIn's current user in without
// the login dialog; request(Bundle) (the old REST API, restserver.php) and the Graph requests of
// AsyncFacebookRunner are answered in-process by FacebookStandIn, from its data set of users and friendships.
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Arrays;

public class Facebook {

    static final String TOKEN = "access_token";
    static final String EXPIRES = "expires_in";

    private String accessToken = null;
    private long accessExpires = 0;

    /**
     * Signs the user in and calls the listener back: onComplete with the values the login dialog hands back
     * (access_token, expires_in), or onCancel / onError / onFacebookError when FacebookStandIn was told so.
     */
    public void authorize(Context context, String applicationId, String[] permissions,
            DialogListener listener) {
        Object refusal = FacebookStandIn.takeNextAuthorize();
        if (refusal instanceof DialogError) {
            listener.onError((DialogError) refusal);
        } else if (refusal instanceof FacebookError) {
            listener.onFacebookError((FacebookError) refusal);
        } else if (refusal != null) {
            listener.onCancel();
        } else {
            Bundle values = FacebookStandIn.signIn(applicationId, Arrays.asList(permissions));
            setAccessToken(values.getString(TOKEN));
            long expiresIn = Long.parseLong(values.getString(EXPIRES));
            setAccessExpires(expiresIn == 0 ? 0 : System.currentTimeMillis() + expiresIn * 1000);
            listener.onComplete(values);
        }
    }

    /**
     * A call of the old REST API: parameters hold "method" and its arguments, already encoded by the caller.
     * @return the JSON text of the answer (Facebook's error object included)
     */
    public String request(Bundle parameters) throws MalformedURLException, IOException {
        if (!parameters.containsKey("method")) {
            throw new IllegalArgumentException("API method must be specified (parameters must contain \"method\")");
        }
        return FacebookStandIn.rest(isSessionValid() ? accessToken : null, parameters);
    }

    /** A Graph API GET of graphPath, e.g. "/me"; used by AsyncFacebookRunner. */
    String request(String graphPath) {
        return FacebookStandIn.graph(isSessionValid() ? accessToken : null, graphPath);
    }

    public boolean isSessionValid() {
        return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
    }

    public String getAccessToken() {
        return accessToken;
    }

    public long getAccessExpires() {
        return accessExpires;
    }

    public void setAccessToken(String token) {
        accessToken = token;
    }

    public void setAccessExpires(long time) {
        accessExpires = time;
    }

    /** The patched SDK laid its login dialog out again on rotation; without a dialog there is nothing to do. */
    public void configurationChanged() {
    }

    /** Callback of the login dialog. */
    public interface DialogListener {

        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }
}
