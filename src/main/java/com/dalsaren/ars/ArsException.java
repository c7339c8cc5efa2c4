package com.dalsaren.ars;

import com.oblezo.mvutil.Log;
import com.dalsaren.ars.data.ErrorResponse;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used for fault-tolerance of ARS integration operations for the
 * various possible failures.
 * 
 * 
 */
public class ArsException extends Exception {

	private final int httpStatusCode;
	private ErrorResponse errorResponse;

	/**
	 * HTTP status code 500 Internal Server error
	 * */
	public static final int HTTP_STATUS_CODE_500 = 500;
	/**
	 * HTTP status code 404 Resource Not Found
	 * */
	public static final int HTTP_STATUS_CODE_404 = 404;
	/**
	 * HTTP status code 403 Operation Forbidden
	 * */
	public static final int HTTP_STATUS_CODE_403 = 403;

	private static final String TAG = "ARSManager";

	/**
	 * Construct an instance with the given http status code.
	 * 
	 * @param httpStatusCode
	 */
	public ArsException(int httpStatusCode) {
		super();
		Log.e(TAG, "Bad HTTP status code: " + httpStatusCode);
		this.httpStatusCode = httpStatusCode;
	}

	public ArsException(String msg, Throwable t) {
		super(msg, t);
		this.httpStatusCode = -1;
	}

	public ArsException(HttpResponse response) {
		super();

		/*
		 * Handle the response from the ARS server
		 */
		StatusLine statusLine = response.getStatusLine();
		httpStatusCode = statusLine.getStatusCode();

		if (httpStatusCode == HttpStatus.SC_OK) {
			/*
			 * data successfully processed, no error here
			 */
			errorResponse = null;
			return;
		}

		/*
		 * JSON response contains the error details.
		 */

		HttpEntity entity = response.getEntity();
		if (entity != null) {
			try {
				InputStream instream = entity.getContent();
				String result = ArsManager.convertStreamToString(instream);
				/*
				 * A ErrorResponse is a JSON objects without array
				 */
				JSONObject json = new JSONObject(result);
				errorResponse = new ErrorResponse(json);
			} catch (JSONException je) {
				Log.e(TAG, "JSON syntax error", je);
				errorResponse = null;
			} catch (Exception e) {
				Log.e(TAG, "Oops (ArsException Ctr)", e);
				errorResponse = null;
			}
		}
	}

	public ArsException(int httpStatusCode, ErrorResponse err) {
		super();
		this.httpStatusCode = httpStatusCode;
		this.errorResponse = err;
	}

	/**
	 * 
	 * @return The HTTP status code returned from the ARS server
	 */
	public int getHttpStatusCode() {
		return httpStatusCode;
	}

	/**
	 * 
	 * @return ErrorResponse object containing details of the error received
	 *         from ARS server
	 */
	public ErrorResponse getErrorResponse() {
		return errorResponse;
	}
	
}
