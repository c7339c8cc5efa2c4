package com.dalsaren.fbphone.servercommunication;

import android.content.Context;

import com.oblezo.mvutil.Log;
import com.oblezo.ws.WsManager;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.ClientInfoResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.token.TokenResultWrapper;

/**
 * Get client info from the content management system.
 * Get a CMS token and issue a get-info request.
 *
 */
public class CmsCommClientInfo implements Runnable {
	private static final String TAG = "CMSComm";
	private final ServerCommunicationListener listener;
	private final String baseCmsUrl;
	private final Context context;
	private CommResult result;
	private ClientInfoResultWrapper clientInfoResultWrapper;

	/**
	 * The 'ctor.
	 */
	public CmsCommClientInfo(
			ServerCommunicationListener listener, 
			String baseCmsUrl,
			Context context) {
		this.listener = listener;
		this.baseCmsUrl = baseCmsUrl;
		this.context = context;
	}

	/**
	 * Get the result of the CMS request.
	 * @return The result of this communication.
	 */
	public CommResult getResult() {
		return result;
	}

	/**
	 * Return the info that was returned from a successful client_get_info command.
	 * @return Client context info. 
	 */
	public ClientInfoResultWrapper getClientInfoResultWrapper() {
		return clientInfoResultWrapper;
	}

	/**
	 * Execute the getClientInfo CMS procedure.
	 */
	@Override
	public void run() {
		try {
			// Initialize the WsManager.
			WsManager.getInstance().init(baseCmsUrl, context);
			WsManager.getInstance().setUniqueUserIdentifier("unknown");

			// First, get the CMS token...
			final TokenResultWrapper trw = WsManager.getInstance().getToken();
			if (trw!=null) {
				Log.d(TAG, "Got the token from the CMS " + trw.getAt());

				// Issue the client_get_info request to the CMS server...
				clientInfoResultWrapper = WsManager.getInstance().getInfo();
				
				if (clientInfoResultWrapper == null) {
					Log.e(TAG, "Could not do get-info (a)! " + WsManager.getInstance().getLastErrorFromCMS());
					result = CommResult.FAILURE;
				} else {
					Log.d(TAG, "Got info OK");
					result = CommResult.SUCCESS;
				}
			} else {
				Log.e(TAG, "Couldn't get the CMS token! Last error from CMS is " + WsManager.getInstance().getLastErrorFromCMS());
				result = CommResult.FAILURE;
			}
        } catch (Exception e) {
        	Log.e(TAG, "Could not do get-info (b)!");
        	result = CommResult.FAILURE;
        	return;
        } finally {
    		listener.done(this);
        }
	}
}
