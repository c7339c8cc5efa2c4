// Stand-in for com.facebook.android.Util of Facebook's Android SDK: here only clearing the WebView cookies the
// login dialog leaves behind.
package com.facebook.android;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

public final class Util {

    private Util() {
    }

    /** Forgets the cookies of the login dialog, so that the next sign-in starts from scratch. */
    public static void clearCookies(Context context) {
        // CookieManager needs a CookieSyncManager instance on the old platforms
        CookieSyncManager.createInstance(context);
        CookieManager.getInstance().removeAllCookie();
    }
}
