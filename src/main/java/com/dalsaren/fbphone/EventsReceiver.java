/*
 * Handles broadcast events, which it logs as network changes, by tearing down and rebuilding the
 * SIP and XMPP connections. The event is ignored until the application is initialized, the service
 * is started and a local user is set. Past those checks, every active call is hung up and the XMPP
 * and SIP login state is reset before network availability is tested. With no network, SIP gets an
 * empty network setting; with a network and a valid Facebook session, SIP is restarted and XMPP
 * started again.
 */
package com.dalsaren.fbphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.oblezo.mvutil.Log;

public class EventsReceiver extends BroadcastReceiver {
    private static final String TAG = "MVNetEvent";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, action);
        
        if(!VonageApplication.isInitialized())
        {
        	Log.d(TAG, "network changed event => ignored, application is not initialized");
        	return;
        }
        
        if(!VonageService.started)
        {
        	Log.d(TAG, "network changed event => ignored, service is not started");
        	return;
        }
        
        // Without a local user there is nothing to reconnect, so only the notifications are
        // cleared.
        if(VonageAdapter.getLocalUser() == null)
        {
            Log.d(TAG, "network changed event => ignored, local user is not set");
            VonageAdapter.clearAllNotification();
        	return;
        }

        // The result is only logged; the teardown below runs whether or not the configuration
        // changed.
        boolean changed = VonageApplication.updateNetConfig();
        if (!changed) {
            Log.d(TAG, "network changed event => we think network is not changed. Still we proceed...");
        }
        // close all call in progress
        SIPAdapter.hangupAllCalls();
        
        // for now, just reset the hold
        VonageAdapter.setHoldUid(null);
	    // The reset runs before the availability check, so state is marked logged out even when no
	    // network remains; any throwable is logged so the rest of the handler still runs.
	    try {
            VonageAdapter.setXmppOpen(false);
            SIPAdapter.setLoginStateAndReset(false);
            VonageAdapter.updateNotification(VonageAdapter.Notify.APPLICATION_STATE);
	    } catch(Throwable e) {
            Log.d(TAG, "cannot reset xmpp, sip status", e);
	    }
        
        if (!VonageAdapter.isNetworkAvailable()) {
            Log.d(TAG, "network changed event => ignored, no network !");
            try {
                // Null and zero arguments clear SIP's network settings while offline.
                SIPAdapter.setNet(null, 0, null, null);
            } catch (Throwable t) {
                Log.e(TAG,  "setNet exception",t);
            }
        } else {
        	Log.d(TAG, "Network available. Proceed...");
        	
	        // if no FB session, return
	        FBSession fbSession = FBSession.getInstance();
	        // getInstance returns null both when no session is cached and when its token has
	        // become invalid.
	        if(fbSession == null) {
	            Log.d(TAG, "network changed event => ignored, no FB session");
	        } else {
	            // restart xmpp and sip if network available
	            VonageService.restartSIP();
	            VonageAdapter.setXmppOpen(false);
	            VonageAdapter.startXMPP(true);
	            Log.d(TAG, "leave onReceive() method");
	        }
        }
    }

}
