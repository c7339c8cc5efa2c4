// Stand-in for com.facebook.android.FacebookError of Facebook's Android SDK: Facebook answered with an error.
// FacebookStandIn.failNextAuthorize(new FacebookError(..)) makes the next authorize() answer it.
package com.facebook.android;

public class FacebookError extends Throwable {

    private static final long serialVersionUID = 1L;

    public FacebookError(String message) {
        super(message);
    }
}
