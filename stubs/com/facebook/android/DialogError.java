// Stand-in for com.facebook.android.DialogError of Facebook's Android SDK: the login dialog failed (e.g. its page
// could not be loaded). FacebookStandIn.failNextAuthorize(new DialogError(..)) makes the next authorize() answer it.
package com.facebook.android;

public class DialogError extends Throwable {

    private static final long serialVersionUID = 1L;

    public DialogError(String message) {
        super(message);
    }
}
