/*
 * Holds the fields of an account-creation request, fixed at construction, and turns them into a
 * JSONObject whose nested userInfo part comes from the UserInfo subclass's own toJsonObject.
 */
package com.dalsaren.ars.data;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The data of a new ARS user account, see
 * {@link com.dalsaren.ars.ArsInterface#createAccountUser(AccountData)}.
 */
public class AccountData {

	private final String apiVersion;
	private final String userId;
	private final String tosVersion;
	private final String clientKey;
	private final String appPrivateKey;
	private final String appVersion;
	private final String languageCode;
	private final String outdatedAppUrl;
	/**
	 * The abstract type lets the subclass decide which JSON keys describe the user.
	 */
	private final UserInfo userInfo;

	public AccountData(String apiVersion, String userId, String tosVersion, String clientKey, String appPrivateKey,
			String appVersion, String languageCode, String outdatedAppUrl, UserInfo userInfo) {
		this.apiVersion = apiVersion;
		this.userId = userId;
		this.tosVersion = tosVersion;
		this.clientKey = clientKey;
		this.appPrivateKey = appPrivateKey;
		this.appVersion = appVersion;
		this.languageCode = languageCode;
		this.outdatedAppUrl = outdatedAppUrl;
		this.userInfo = userInfo;
	}

	public JSONObject toJsonObject() {
		// A LinkedHashMap iterates in insertion order, apiVersion first and userInfo last.
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("apiVersion", apiVersion);
		m.put("userId", userId);
		m.put("tosVersion", tosVersion);
		m.put("clientKey", clientKey);
		m.put("appPrivateKey", appPrivateKey);
		m.put("appVersion", appVersion);
		m.put("languageCode", languageCode);
		m.put("outdatedAppUrl", outdatedAppUrl);
		// A null userInfo is put as a plain null instead of being dereferenced.
		m.put("userInfo", userInfo == null ? null : userInfo.toJsonObject());
		return new JSONObject(m);
	}
}
