package com.dalsaren.fbphone.servercommunication;

import com.oblezo.mvutil.Log;
import com.dalsaren.ars.ArsException;
import com.dalsaren.ars.ArsManager;
import com.dalsaren.ars.data.AccountData;
import com.dalsaren.ars.data.FbUserInfo;
import com.dalsaren.ars.data.UserInfo;
import com.dalsaren.fbphone.BuildInfo;

/**
 * Creation of a new user account, sends request to the ARS web service.
 * 
 */
public class ArsCommCreateAccountUser implements Runnable {
	private static final String TAG = "ArsCommCreateAccountUser";
	private final ServerCommunicationListener listener;
	private final String fbUserId;
	private String sessionKey;
	private String sessionSecret;
	private final String tosVersion;
	private CommResult result;
	
	/**
	 * The 'ctor.
	 */
	public ArsCommCreateAccountUser(ServerCommunicationListener listener, String fbUserId,
			String fbSessionKey, String fbSessionSecret, String tosVersion) {
		this.listener = listener;
		this.fbUserId = fbUserId;
		this.sessionKey = fbSessionKey;
		this.sessionSecret = fbSessionSecret;
		this.tosVersion = tosVersion;
	}

	/**
	 * Get the result of the ARS request.
	 * @return The result of this communication.
	 */
	public CommResult getResult() {
		return result;
	}

	@Override
	public void run() {
		final AccountData accountData = prepareAccountData();
		result = CommResult.FAILURE;
		try {
			ArsManager.getInstance().createAccountUser(accountData);
			result = CommResult.SUCCESS;
		} catch (ArsException e) {
        	Log.e(TAG, "Can't perform ARS createAccountUser API error - " + e.getErrorResponse(), e);
        	result = CommResult.FAILURE;
		} finally {
    		listener.done(this);
        }
	}

	/**
	 * Prepare an AccountData object for the request.
	 * @return The AccountData object.
	 */
	private AccountData prepareAccountData() {
		// General fields.
		final String apiVersion = "1.0";
		
		final String clientKey = BuildInfo.ARS_KEY;
		final String appPrivateKey = BuildInfo.APPLICATION_NAME;
		final String appVersion = BuildInfo.APPLICATION_VERSION;
		final String languageCode = "EN_US";
		final String outdatedAppUrl = null;
		
		// User fields.
		final UserInfo userInfo = new FbUserInfo(sessionKey, sessionSecret, fbUserId);
		
		return new AccountData(apiVersion, fbUserId, tosVersion,
								clientKey, appPrivateKey, appVersion, languageCode, outdatedAppUrl,
								userInfo);
	}
}
