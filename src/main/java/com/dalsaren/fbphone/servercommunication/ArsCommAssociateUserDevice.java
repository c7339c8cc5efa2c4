/*
 * Associates an account user id with this device through the ARS service, and is meant to be run
 * on a worker thread. run() points the shared ArsManager singleton at the given base URL and
 * builds an AssociationData from telephony, build and package info. It then sends the request and
 * turns the outcome into a CommResult. The result and credentials fields are written inside run()
 * before listener.done(this), so the listener can read them through the getters when it is called
 * back.
 */
package com.dalsaren.fbphone.servercommunication;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.oblezo.mvutil.Log;
import com.dalsaren.ars.ArsException;
import com.dalsaren.ars.ArsManager;
import com.dalsaren.ars.data.AssociationData;
import com.dalsaren.ars.data.Credentials;
import com.dalsaren.ars.data.DeviceInfo;

/**
 * Device activation/association with an account, uses the ARS web service.
 *
 */
public class ArsCommAssociateUserDevice implements Runnable {
	private static final String TAG = "ARSComm";
	private final ServerCommunicationListener listener;
	private final String baseArsUrl;
	private final String fbUserId;
	private final Context context;
	/**
	 * Stays null until run() executes; callers should read it only after the listener is notified.
	 */
	private CommResult result;
	/**
	 * Null unless the association call returned credentials; an ArsException leaves it unset.
	 */
	private Credentials credentials;

	/**
	 * The 'ctor.
	 */
	public ArsCommAssociateUserDevice(ServerCommunicationListener listener, String baseArsUrl, 
			String fbUserId, Context context) {
		this.listener = listener;
		this.baseArsUrl = baseArsUrl;
		this.fbUserId = fbUserId;
		this.context = context;
	}

	/**
	 * Get the result of the ARS request.
	 * @return The result of this communication.
	 */
	public CommResult getResult() {
		return result;
	}

	/**
	 * Get the credentials that were found, once the request was done successfully.
	 * @return Credentials wrapper.
	 */
	public Credentials getCredentials() {
		return credentials;
	}

	@Override
	public void run() {
		// The base URL lives on the singleton, so it also changes what any other ArsManager user
		// talks to.
		ArsManager.getInstance().setBaseUrl(baseArsUrl);
		AssociationData associationData = prepareAssociationData();
		// Set to FAILURE before the try, so an unchecked exception thrown inside it still leaves a
		// definite result when the finally block notifies the listener.
		result = CommResult.FAILURE;
		try {
			credentials = ArsManager.getInstance().associateUserToDevice(associationData);
			if (credentials == null) {
				Log.e(TAG, "Can't perform ARS associateUserToDevice API (a)");
				result = CommResult.FAILURE;
			} else {
            	result = CommResult.SUCCESS;
			}
		} catch (ArsException e) {
			final int httpResult = e.getHttpStatusCode();
			// Only 403, 404 and 500 get their own results, and only other codes are logged; a 401,
			// for example, falls to the default case and becomes FAILURE.
			switch (httpResult) {
			case 403:
				result = CommResult.ERROR_CODE_403;
				break;
			case 404:
				result = CommResult.ERROR_CODE_404;
				break;
			case 500:
				result = CommResult.ERROR_CODE_500;
				break;
			default:
				Log.e(TAG, "Can't perform ARS associateUserToDevice API (b) error - " + e.getErrorResponse(), e);
				result = CommResult.FAILURE;
				break;
			}
        } finally {
    		// Runs on success, on ArsException and on any other exception thrown inside the try
    		// block.
    		listener.done(this);
        }
	}

	/**
	 * Prepare an AssociationData object for the request.
	 * @return The AssociationData object.
	 */
	private AssociationData prepareAssociationData() {
		// General fields.
		final String apiVersion = "1.0";

		// Get telephony information.
		TelephonyManager mTelephonyMgr;
        mTelephonyMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = mTelephonyMgr.getDeviceId(); // Requires READ_PHONE_STATE permission.
		String deviceType = "Android";
		String deviceModel = Build.MODEL;
		// Phone number and IP address are sent as null.
		String phoneNum  = null; // TelephonyManager.getLine1Number() requires READ_PHONE_STATE permission.
		String carrier = mTelephonyMgr.getNetworkOperatorName();
		String ipAddress = null;
		final String sdkVersion = Build.VERSION.SDK;

		// Get this app's version.
		String clientVersion;
		final String packageName = context.getPackageName();
		try {
			final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
			clientVersion = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// A "?" version lets the request go ahead when the package lookup fails.
			clientVersion = "?";
		}
		
		// Create the DeviceInfo object.
		final DeviceInfo deviceInfo = new DeviceInfo(imei, deviceType, deviceModel, 
				phoneNum, carrier, ipAddress, sdkVersion, clientVersion);
		
		// User fields.
		final String userType = "FB";

		// Create the AssociationData object.
		AssociationData associationData = new AssociationData(apiVersion, deviceInfo, fbUserId, userType);
        Log.d(TAG, associationData.toString());
        return associationData;
	}

	/**
	 * Only the base URL and user id appear; device details and results are left out.
	 */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("ArsCommAssociateUserDevice");
		sb.append("{baseArsUrl='").append(baseArsUrl).append('\'');
		sb.append(", fbUserId='").append(fbUserId).append('\'');
		sb.append('}');
		return sb.toString();
	}
}
