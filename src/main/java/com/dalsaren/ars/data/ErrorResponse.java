package com.dalsaren.ars.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The error details the ARS server sends with a failure status (JSON keys "errorCode", "errorMessage").
 */
public class ErrorResponse {

	private final int errorCode;
	private final String errorMessage;

	public ErrorResponse(JSONObject json) throws JSONException {
		errorCode = json.getInt("errorCode");
		errorMessage = json.getString("errorMessage");
	}

	@Override
	public String toString() {
		return "ErrorResponse{errorCode=" + errorCode + ", errorMessage='" + errorMessage + "'}";
	}
}
