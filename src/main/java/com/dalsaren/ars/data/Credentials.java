package com.dalsaren.ars.data;

import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SIP account of a user as the ARS server gives it when associating the device,
 * and as cached in the shared preferences. JSON keys and preference keys are the same.
 */
public class Credentials {

	private static final String PROXY = "proxy";
	private static final String PORT = "port";
	private static final String PASSWORD = "password";
	private static final String USER = "user";
	private static final String UNIQUE_IDENTIFIER_NAME = "uniqueIdentifierName";
	private static final String UNIQUE_IDENTIFIER_VALUE = "uniqueIdentifierValue";

	private final String proxy;
	private final String port;
	private final String password;
	private final String user;
	private final String uniqueIdentifierName;
	private final String uniqueIdentifierValue;

	public Credentials(String proxy, String port, String password, String user, String uniqueIdentifierName,
			String uniqueIdentifierValue) {
		this.proxy = proxy;
		this.port = port;
		this.password = password;
		this.user = user;
		this.uniqueIdentifierName = uniqueIdentifierName;
		this.uniqueIdentifierValue = uniqueIdentifierValue;
	}

	/**
	 * Read the credentials from the ARS answer.
	 */
	public Credentials(JSONObject json) throws JSONException {
		this(json.getString(PROXY), json.getString(PORT), json.getString(PASSWORD), json.getString(USER),
				json.getString(UNIQUE_IDENTIFIER_NAME), json.getString(UNIQUE_IDENTIFIER_VALUE));
	}

	/**
	 * Read the credentials cached in the given preferences; what is not there is null.
	 */
	public Credentials(SharedPreferences sp) {
		this(sp.getString(PROXY, null), sp.getString(PORT, null), sp.getString(PASSWORD, null),
				sp.getString(USER, null), sp.getString(UNIQUE_IDENTIFIER_NAME, null),
				sp.getString(UNIQUE_IDENTIFIER_VALUE, null));
	}

	public String getProxy() {
		return proxy;
	}

	public String getPort() {
		return port;
	}

	public String getPassword() {
		return password;
	}

	public String getUser() {
		return user;
	}

	public String getUniqueIdentifierValue() {
		return uniqueIdentifierValue;
	}

	/**
	 * Cache the credentials, keeping the other entries of the preferences.
	 */
	public void saveToPreferences(SharedPreferences sp) {
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(PROXY, proxy);
		editor.putString(PORT, port);
		editor.putString(PASSWORD, password);
		editor.putString(USER, user);
		editor.putString(UNIQUE_IDENTIFIER_NAME, uniqueIdentifierName);
		editor.putString(UNIQUE_IDENTIFIER_VALUE, uniqueIdentifierValue);
		editor.commit();
	}

	@Override
	public String toString() {
		return "Credentials{user='" + user + "', proxy='" + proxy + "', port='" + port + "', "
				+ uniqueIdentifierName + "='" + uniqueIdentifierValue + "'}";
	}
}
