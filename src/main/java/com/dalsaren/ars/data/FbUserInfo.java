/*
 * Builds the JSON form of a Facebook user (session key, session secret and user id) by overriding
 * UserInfo's toJsonObject.
 */
package com.dalsaren.ars.data;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A Facebook user, known by its id and its session.
 */
public class FbUserInfo extends UserInfo {

	private final String sessionKey;
	private final String sessionSecret;
	private final String fbUserId;

	public FbUserInfo(String sessionKey, String sessionSecret, String fbUserId) {
		this.sessionKey = sessionKey;
		this.sessionSecret = sessionSecret;
		this.fbUserId = fbUserId;
	}

	@Override
	public JSONObject toJsonObject() {
		// A LinkedHashMap gives the entries to JSONObject in the order they are put.
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("sessionKey", sessionKey);
		m.put("sessionSecret", sessionSecret);
		m.put("fbUserId", fbUserId);
		return new JSONObject(m);
	}
}
