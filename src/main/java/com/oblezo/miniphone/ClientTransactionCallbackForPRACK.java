/*
 * Handles callbacks for a PRACK client transaction whose user data holds the Session it belongs
 * to. Timeouts and transport errors are only logged. A 401 or 407 response makes the dialog
 * rebuild the PRACK with credentials for the challenge, and the rebuilt request is sent in a new
 * client transaction that reuses these callbacks and the session. Any other response is only
 * logged.
 */
package com.oblezo.miniphone;

import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.dialog.Dialog;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.transaction.ClientTransaction;
import com.oblezo.sip.stack.transaction.ClientTransactionCallbacks;
import com.oblezo.sip.stack.transport.TransportInfo;

class ClientTransactionCallbackForPRACK implements ClientTransactionCallbacks {
    static final String TAG = "CTcbckPrack";

    public ClientTransactionCallbackForPRACK() {}

    @Override
    public void proceedingTimeout(ClientTransaction t) {
        // Assumes the transaction's user data is a Session; any other type fails here with a
        // ClassCastException.
        Session session = (Session) t.getUserData();
        Log.e(TAG, "PRACK proceeding timeout " + session);
    }

    @Override
    public void responseTimeout(ClientTransaction t) {
        Session session = (Session) t.getUserData();
        Log.e(TAG, "PRACK response timeout " + session);
    }

    @Override
    public void transportError(ClientTransaction t, Throwable ex) {
        Session session = (Session) t.getUserData();
        Log.e(TAG, "PRACK transport error " + session);
    }

    @Override
    public boolean preSend(ClientTransaction t, SipRequest r, TransportInfo ti) {
        // Always lets the request go out unchanged.
        return true;
    }

    @Override
    public void response(ClientTransaction t, SipResponse res, TransportInfo incommingTi) {
        Session session = (Session) t.getUserData();
        Log.d(TAG, "PRACK response " + res.toShortString(true) + session);

        // got authentication quest?
        int sc = res.getStatusCode();
        // 401 and 407 are the SIP authentication challenges from the server and from a proxy.
        if (sc == 401 || sc == 407) {
            // rebuild the PRACK with authorization for the challenge
            try {
                Dialog dialog = session.getDialog();
                SipRequest originalPRACK = t.getInitialRequest();
                SipRequest newPRACK = dialog.rebuildRequestWithAuthentication(originalPRACK, 0L, res);
                // A null result means the dialog could not build an authenticated request, for
                // example when there are no matching credentials, so nothing more is sent.
                if (newPRACK == null) {
                    Log.w(TAG, "Can't rebuild PRACK with authentication");
                    // maybe user has no credentials, not much more we can do ....
                } else {
                    // Passing t.getCallbacks() means this same handler also processes the rebuilt
                    // PRACK's response, including any further challenge.
                    dialog.createClientTransaction(newPRACK, t.getCallbacks(), session);
                    return;
                }
            } catch (SipException e) {
                // On failure the error is logged and the PRACK is not sent again.
                Log.e(TAG, "Error during rebuilding PRACK with authentication", e);
            }
        }
    }
}
