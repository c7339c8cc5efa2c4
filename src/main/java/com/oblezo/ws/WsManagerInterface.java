/*
 * Declares the client's calls to the CMS: setup with a URL and Context, the user identifier, token
 * and info fetches, logout, login variants, configuration, a SIP failure report, keep-alive and
 * SMS sending. No method declares WsException, so failures cannot reach callers as that checked
 * exception; the calls return result wrappers or nothing.
 */
package com.oblezo.ws;

import android.content.Context;

import com.oblezo.ws.hostlynx.services.distribution.client.v4.ClientInfoResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.ClientLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.CombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.ConfigurationResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.KeepAliveResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.SmsResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.UiInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.token.TokenResultWrapper;

/**
 * The CMS (distribution server) API as the client sees it.
 * The single implementation is {@link WsManager}.
 */
public interface WsManagerInterface {

	void init(String url, Context context);

	void setUniqueUserIdentifier(String uniqueIdentifier);

	String getUniqueIdentifier();

	TokenResultWrapper getToken();

	ClientInfoResultWrapper getInfo();

	void loginToCommons(String domain, String login, String password);

	void logout();

	ClientLoginResultWrapper login();

	CombinedLoginResultWrapper combinedLogin();

	/**
	 * The overload passes the client's UiInfo along with the combined login.
	 */
	CombinedLoginResultWrapper combinedLogin(UiInfo uiInfo);

	ConfigurationResultWrapper getConfiguration();

	/**
	 * Reports a SIP connectivity failure as a numeric code plus a text message.
	 */
	void updateSipConnectivityFailureStatus(int errorCode, String errorMessage);

	/**
	 * The interval is in seconds, not milliseconds.
	 */
	int getKeepAliveSecondsInterval();

	KeepAliveResultWrapper keepAlive();

	SmsResultWrapper sendSms(String message, String to);
}
