// Stand-in for com.facebook.android.AsyncFacebookRunner of Facebook's Android SDK: runs a Facebook request on
// its own thread and hands the answer to a RequestListener. The answers come from FacebookStandIn (see Facebook).
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {

    private final Facebook fb;

    public AsyncFacebookRunner(Facebook fb) {
        this.fb = fb;
    }

    /** Graph API GET of graphPath (e.g. "/me"); the JSON text of the answer goes to listener.onComplete. */
    public void request(final String graphPath, final RequestListener listener) {
        new Thread() {
            @Override
            public void run() {
                listener.onComplete(fb.request(graphPath));
            }
        }.start();
    }

    /** Clears the cookies, expires the session at Facebook (REST auth.expireSession) and forgets the token. */
    public void logout(final Context context, final RequestListener listener) {
        new Thread() {
            @Override
            public void run() {
                Util.clearCookies(context);
                Bundle b = new Bundle();
                b.putString("method", "auth.expireSession");
                try {
                    String response = fb.request(b);
                    fb.setAccessToken(null);
                    fb.setAccessExpires(0);
                    listener.onComplete(response);
                } catch (MalformedURLException e) {
                    listener.onMalformedURLException(e);
                } catch (IOException e) {
                    listener.onIOException(e);
                }
            }
        }.start();
    }

    /** Callback of a request run by AsyncFacebookRunner. */
    public interface RequestListener {

        void onComplete(String response);

        void onIOException(IOException e);

        void onFileNotFoundException(FileNotFoundException e);

        void onMalformedURLException(MalformedURLException e);

        void onFacebookError(FacebookError e);
    }
}
