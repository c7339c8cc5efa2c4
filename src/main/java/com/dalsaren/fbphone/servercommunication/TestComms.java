/*
 * Runs two server calls, one after the other, from onCreate for a fixed user id. Each task runs on
 * its own thread and hands back its outcome through an Exchanger: the listener's done() exchanges
 * the value, while onCreate blocks in exchange(null) until it arrives. The first exchange yields
 * the unique identifier from the association credentials, or null. The second yields the CMS
 * client info wrapper, or null. The second task starts only after the first exchange returns, so
 * the calls never overlap.
 */
package com.dalsaren.fbphone.servercommunication;

import android.app.Activity;
import android.os.Bundle;

import com.oblezo.mvutil.Log;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.ClientInfoResultWrapper;
import com.dalsaren.ars.data.Credentials;
import com.dalsaren.fbphone.BuildInfo;

import java.util.concurrent.Exchanger;

/**
 * Test the server communication on an emulator...
 */
public class TestComms extends Activity {
	private static final String TAG = "TestComms";
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FB userid, set by hand for this test.
        final String user = "100000001";

        // Associate device, user
        final Exchanger<String> exchanger1 = new Exchanger<String>(); 
    	ServerCommunicationListener arsListener = new ServerCommunicationListener() {
			@Override
			public void done(Object task) {
				final ArsCommAssociateUserDevice arsComm = (ArsCommAssociateUserDevice)task;
				// Set only when the result is not FAILURE and credentials exist, so onCreate
				// always receives a value, with null meaning failure.
				String uid = null;
				if (arsComm.getResult() == CommResult.FAILURE) {
            		Log.e(TAG, "ArsCommAssociateUserDevice failed!!!");
            	} else {
            		final Credentials credentials = arsComm.getCredentials();
                	if (credentials != null) {
                		uid = credentials.getUniqueIdentifierValue();
                	} else {
                		Log.e(TAG, "ArsCommAssociateUserDevice failed!!!");
                	}
            	}
				try {
					// Blocks this worker thread until onCreate reaches its matching exchange;
					// without this call onCreate would wait forever.
					exchanger1.exchange(uid);
				} catch (InterruptedException e) {
					Log.e(TAG, "Oops", e);
				}
			}
    	};
    	Runnable task = new ArsCommAssociateUserDevice(arsListener, BuildInfo.BASE_ARS_URL, user, this);
    	Log.d(TAG, "--->>> " + task.toString());
    	new Thread(task).start();

    	// Hang out, wait for the server, get the unique ID.
    	try {
			// Sends null and receives the listener's uid, which is only logged and not used by the
			// later call.
			String uid = exchanger1.exchange(null);
			Log.d(TAG, "Got CMS UID " + uid);
		} catch (InterruptedException e) {
			Log.e(TAG, "Oops", e);
		}

		// Now get CMS client info
    	final Exchanger<ClientInfoResultWrapper> exchanger2 = new Exchanger<ClientInfoResultWrapper>(); 
    	ServerCommunicationListener cmsListener = new ServerCommunicationListener() {
			@Override
			public void done(Object task) {
				final CmsCommClientInfo cmsCommClientInfo = (CmsCommClientInfo)task;
				ClientInfoResultWrapper cirw = null;
				if (cmsCommClientInfo.getResult() == CommResult.FAILURE) {
					Log.e(TAG, "CmsCommClientInfo failed!!!");
            	} else {
            		cirw = cmsCommClientInfo.getClientInfoResultWrapper();
                	if (cirw == null) {
                		Log.e(TAG, "CmsCommClientInfo failed!!!");
                	}
            	}
				try {
					exchanger2.exchange(cirw);
				} catch (InterruptedException e) {
					Log.e(TAG, "Oops", e);
				}
			}
    	};
    	// CmsCommClientInfo.run calls done in its finally block, so this listener exchanges even
    	// when run catches an exception.
    	task = new CmsCommClientInfo(cmsListener, BuildInfo.BASE_CMS_URL, this);
    	new Thread(task).start();

    	// Hang out, wait for the server, get the client info...
    	try {
    		final ClientInfoResultWrapper cirw = exchanger2.exchange(null);
			Log.d(TAG, "Got ClientInfoResultWrapper " + cirw.toString());

        	// Check if there's an update available...
	    	if (cirw!=null && cirw.isUa()) {
        		Log.i(TAG, "There is an update available");
        		if (cirw.isCu())
        			Log.i(TAG, "This update is critical!");
        	}
		} catch (Exception e) {
			Log.e(TAG, "Error in CmsCommClientInfo", e);
		}
    }
}
