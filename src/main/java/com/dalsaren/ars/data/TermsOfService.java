package com.dalsaren.ars.data;

import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Terms of service as given by the ARS server (JSON keys "version", "content", "language")
 * and as cached in the shared preferences (keys "tosVersion", "tosContent", "tosLanguage").
 */
public class TermsOfService {

	private static final String PREF_VERSION = "tosVersion";
	private static final String PREF_CONTENT = "tosContent";
	private static final String PREF_LANGUAGE = "tosLanguage";

	private final String version;
	private final String content;
	private final String language;

	public TermsOfService(String version, String content, String language) {
		this.version = version;
		this.content = content;
		this.language = language;
	}

	/**
	 * Read the terms of service from the ARS answer.
	 */
	public TermsOfService(JSONObject json) throws JSONException {
		this(json.getString("version"), json.getString("content"), json.getString("language"));
	}

	/**
	 * Read the terms of service cached in the given preferences; what is not there is null.
	 */
	public TermsOfService(SharedPreferences sp) {
		this(sp.getString(PREF_VERSION, null), sp.getString(PREF_CONTENT, null), sp.getString(PREF_LANGUAGE, null));
	}

	public String getVersion() {
		return version;
	}

	public String getContent() {
		return content;
	}

	/**
	 * Cache the terms of service, keeping the other entries of the preferences.
	 */
	public void saveToPreferences(SharedPreferences sp) {
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(PREF_VERSION, version);
		editor.putString(PREF_CONTENT, content);
		editor.putString(PREF_LANGUAGE, language);
		editor.commit();
	}
}
