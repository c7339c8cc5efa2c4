/*
 * Holds the four fields of an association request and serializes them to a JSONObject, nesting the
 * DeviceInfo's own JSON under deviceInfo.
 */
package com.dalsaren.ars.data;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A request to associate a user with a device, see
 * {@link com.dalsaren.ars.ArsInterface#associateUserToDevice(AssociationData)}.
 */
public class AssociationData {

	private final String apiVersion;
	private final DeviceInfo deviceInfo;
	private final String userId;
	private final String userType;

	public AssociationData(String apiVersion, DeviceInfo deviceInfo, String userId, String userType) {
		this.apiVersion = apiVersion;
		this.deviceInfo = deviceInfo;
		this.userId = userId;
		this.userType = userType;
	}

	public JSONObject toJsonObject() {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("apiVersion", apiVersion);
		// A null device is put as null rather than dereferenced.
		m.put("deviceInfo", deviceInfo == null ? null : deviceInfo.toJsonObject());
		m.put("userId", userId);
		m.put("userType", userType);
		return new JSONObject(m);
	}

	@Override
	public String toString() {
		// Leaves out apiVersion; the device part prints as DeviceInfo's JSON text, or "null" when
		// it is absent.
		return "AssociationData{userId='" + userId + "', userType='" + userType + "', deviceInfo=" + deviceInfo + "}";
	}
}
