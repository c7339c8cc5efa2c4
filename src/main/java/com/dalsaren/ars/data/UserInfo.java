package com.dalsaren.ars.data;

import org.json.JSONObject;

/**
 * The identity of the user an ARS account is created for.
 */
public abstract class UserInfo {

	public abstract JSONObject toJsonObject();
}
