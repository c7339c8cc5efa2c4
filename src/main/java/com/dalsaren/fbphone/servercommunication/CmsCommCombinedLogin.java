package com.dalsaren.fbphone.servercommunication;

import com.oblezo.mvutil.Log;
import com.oblezo.ws.WsManager;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.CombinedLoginResultWrapper;

/**
 * Combined-login to the content management system.
 * Set the UID and issue a combined-login request.
 * 
 */
public class CmsCommCombinedLogin implements Runnable {
	private static final String TAG = "CMSComm";
	private final ServerCommunicationListener listener;
	private final String uid;
	private CommResult result;
	private CombinedLoginResultWrapper combinedLoginResultWrapper;

	
	/**
	 * The 'ctor.
	 */
	public CmsCommCombinedLogin(ServerCommunicationListener listener, String uid) {
		this.listener = listener;
		this.uid = uid;
	}
	
	/**
	 * Get the result of the CMS request.
	 * @return The result of this communication.
	 */
	public CommResult getResult() {
		return result;
	}
	
	/**
	 * Return the info that was returned from a successful client_combined_login command.
	 * @return Client context info. 
	 */
	public CombinedLoginResultWrapper getCombinedLoginResultWrapper() {
		return combinedLoginResultWrapper;
	}
	
	/**
	 * Execute the combined-Login CMS procedure.
	 */
	@Override
	public void run() {
		try {
			Log.d(TAG, "Using CMS unique identifier " + uid + " in combinedLogin()");
			WsManager.getInstance().setUniqueUserIdentifier(uid);

			// Issue the client_combined_login request to the CMS server...
			combinedLoginResultWrapper = WsManager.getInstance().combinedLogin();

			if (combinedLoginResultWrapper!=null) {
				Log.d(TAG, "Combined-Login OK");
				result = CommResult.SUCCESS;
			} else {
				Log.e(TAG, "Combined login failed (a)");
				result = CommResult.FAILURE;
			}
        } catch (Exception e) {
        	Log.e(TAG, "Combined login failed (b)", e);
        	result = CommResult.FAILURE;
        	return;
        } finally {
    		listener.done(this);
        }
	}
}
