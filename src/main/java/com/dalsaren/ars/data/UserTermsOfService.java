/*
 * Holds the ten fields of a consent request, fixed at construction, and serializes all of them to
 * one flat JSONObject with no nested objects.
 */
package com.dalsaren.ars.data;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A user's consent to a version of the terms of service, see
 * {@link com.dalsaren.ars.ArsInterface#setUserTos(UserTermsOfService)}.
 */
public class UserTermsOfService {

	private final String apiVersion;
	private final String accountId;
	private final String tosVersion;
	private final String clientSecret;
	private final String appName;
	private final String appVersion;
	private final String language;
	private final String service;
	private final String userId;
	private final String userType;

	/**
	 * No argument is checked; any may be null and is stored as given.
	 */
	public UserTermsOfService(String apiVersion, String accountId, String tosVersion, String clientSecret,
			String appName, String appVersion, String language, String service, String userId, String userType) {
		this.apiVersion = apiVersion;
		this.accountId = accountId;
		this.tosVersion = tosVersion;
		this.clientSecret = clientSecret;
		this.appName = appName;
		this.appVersion = appVersion;
		this.language = language;
		this.service = service;
		this.userId = userId;
		this.userType = userType;
	}

	/**
	 * Each field goes under a key of the same name, null values included in the map.
	 */
	public JSONObject toJsonObject() {
		// The map keeps insertion order, apiVersion first and userType last.
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("apiVersion", apiVersion);
		m.put("accountId", accountId);
		m.put("tosVersion", tosVersion);
		m.put("clientSecret", clientSecret);
		m.put("appName", appName);
		m.put("appVersion", appVersion);
		m.put("language", language);
		m.put("service", service);
		m.put("userId", userId);
		m.put("userType", userType);
		return new JSONObject(m);
	}

	@Override
	public String toString() {
		// Prints only userId, userType, tosVersion and language; accountId, clientSecret, appName,
		// appVersion, service and apiVersion are left out of the text.
		return "UserTermsOfService{userId='" + userId + "', userType='" + userType + "', tosVersion='" + tosVersion
				+ "', language='" + language + "'}";
	}
}
