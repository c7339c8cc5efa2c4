package com.dalsaren.ars.data;

/**
 * A request for the terms of service, see {@link com.dalsaren.ars.ArsInterface#getTos(TosData)}.
 * The fields are sent as query parameters; the optional ones may be null.
 */
public class TosData {

	private final String apiVersion;
	private final String service;
	private final String language;

	public TosData(String apiVersion, String service, String language) {
		this.apiVersion = apiVersion;
		this.service = service;
		this.language = language;
	}

	public String getApiVersion() {
		return apiVersion;
	}

	public String getService() {
		return service;
	}

	public String getLanguage() {
		return language;
	}
}
