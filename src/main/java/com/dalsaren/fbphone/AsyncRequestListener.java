/*
 * Adapts the Facebook SDK's request callbacks: each failure callback funnels into onError, which
 * only logs unless overridden, and a raw response is parsed and checked for a Graph error object
 * before reaching the abstract onComplete(JSONObject). Subclasses implement that method and may
 * override onError.
 */
package com.dalsaren.fbphone;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;
import com.oblezo.mvutil.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * A Graph request listener that hands over the answer as JSON, or the failure
 * (including Facebook's error object) to onError.
 */
public abstract class AsyncRequestListener implements AsyncFacebookRunner.RequestListener {

	private static final String TAG = "AsyncRequest";

	public abstract void onComplete(JSONObject obj);

	public void onError(Throwable e) {
		Log.e(TAG, "request failed", e);
	}

	/**
	 * Only text that parses as JSON and carries no "error" object reaches onComplete(JSONObject);
	 * unparsable text goes to onError with the JSONException.
	 */
	public void onComplete(String response) {
		JSONObject obj;
		try {
			obj = new JSONObject(response);
		} catch (JSONException e) {
			onError(e);
			return;
		}
		// optJSONObject returns null when the key is absent or its value is not an object, so such
		// a response counts as success.
		JSONObject error = obj.optJSONObject("error");
		if (error != null) {
			onError(new Exception(error.optString("type") + ": " + error.optString("message")));
			return;
		}
		onComplete(obj);
	}

	public void onIOException(IOException e) {
		onError(e);
	}

	public void onFileNotFoundException(FileNotFoundException e) {
		onError(e);
	}

	public void onMalformedURLException(MalformedURLException e) {
		onError(e);
	}

	public void onFacebookError(FacebookError e) {
		onError(e);
	}
}
