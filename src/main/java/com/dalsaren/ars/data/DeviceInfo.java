/*
 * Holds eight device fields, fixed at construction, and serializes them to a flat JSONObject;
 * toString reuses that JSON, so logging a DeviceInfo, as AssociationData.toString does, prints the
 * same keys that are sent.
 */
package com.dalsaren.ars.data;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The device a user is associated with.
 */
public class DeviceInfo {

	private final String imei;
	private final String deviceType;
	private final String deviceModel;
	private final String phoneNumber;
	private final String carrier;
	private final String ipAddress;
	private final String sdkVersion;
	private final String clientVersion;

	public DeviceInfo(String imei, String deviceType, String deviceModel, String phoneNumber, String carrier,
			String ipAddress, String sdkVersion, String clientVersion) {
		this.imei = imei;
		this.deviceType = deviceType;
		this.deviceModel = deviceModel;
		this.phoneNumber = phoneNumber;
		this.carrier = carrier;
		this.ipAddress = ipAddress;
		this.sdkVersion = sdkVersion;
		this.clientVersion = clientVersion;
	}

	public JSONObject toJsonObject() {
		// Insertion order is kept by the map, imei first and clientVersion last.
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("imei", imei);
		m.put("deviceType", deviceType);
		m.put("deviceModel", deviceModel);
		m.put("phoneNumber", phoneNumber);
		m.put("carrier", carrier);
		m.put("ipAddress", ipAddress);
		m.put("sdkVersion", sdkVersion);
		m.put("clientVersion", clientVersion);
		return new JSONObject(m);
	}

	@Override
	public String toString() {
		// Builds a new JSONObject on every call; nothing is cached.
		return toJsonObject().toString();
	}
}
