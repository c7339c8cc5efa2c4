/*
 * Sends the ARS integration requests over HTTP and turns the JSON replies into data objects.
 * getInstance hands out one instance that is built eagerly, and that instance holds the base URL
 * set through setBaseUrl; until the URL is set, the request methods log an error and return null
 * or nothing. Each request builds a fresh client from createHttpClient and sends JSON. Any status
 * above 200 counts as failure and raises ArsException, and a reply body is read with
 * convertStreamToString before being parsed.
 */
package com.dalsaren.ars;

import com.oblezo.mvutil.Log;
import com.dalsaren.ars.data.AccountData;
import com.dalsaren.ars.data.AssociationData;
import com.dalsaren.ars.data.Credentials;
import com.dalsaren.ars.data.TermsOfService;
import com.dalsaren.ars.data.TosData;
import com.dalsaren.ars.data.UserTermsOfService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class handles all the ARS integration operation performed towards ARS
 * server. In addition it sets the connection time out towards the ARS server.
 * There is only one instance of {@link ArsManager}.
 * 
 * 
 */
public class ArsManager implements ArsInterface {

	/**
	 * Same tag string as ArsException uses, so log lines from both classes are grouped under one
	 * tag.
	 */
	private static final String TAG = "ARSManager";
	
	/* A static instance of the one and only ArsManager */
	private static final ArsManager ourInstance = new ArsManager();
	/*
	 * here we keep the base URL
	 */
	private String baseUrl;
	
	/**
	 * Private Ctr to avoid new objects
	 */
	private ArsManager() {
	}
	/**
	 * Get a singleton object of type {@link ArsManager}.
	 * 
	 * @return ArsInterface
	 */
	public static ArsInterface getInstance() {
		// Always returns the same instance, created when the class loads, typed as the interface.
		return ourInstance;
	}

	
	
	/**
	 * Overwrites the prefix used by every later request on the shared instance; passing null makes
	 * the request methods log and return early again. Paths such as /tos are appended directly, so
	 * a trailing slash here would give a double slash.
	 */
	@Override
	public void setBaseUrl(String fullUrl) {
		Log.d(TAG, "Setting ARS base URL to " + fullUrl);
		baseUrl = fullUrl;
	}
	// functions used in methods of this class
	private static HttpClient createHttpClient() {		
    	
		// A new client is built for each request. Only the connect timeout is changed, to 30000
		// ms; the socket read timeout keeps whatever the params default to and is just logged.
		HttpParams params = new BasicHttpParams();

		//set connection timeout to 30 seconds:
		int origConTimeout = HttpConnectionParams.getConnectionTimeout(params);
		Log.d(TAG, "Setting HTTP connection timeout to 30 seconds, was " + origConTimeout);
		HttpConnectionParams.setConnectionTimeout(params, 30000);
		int conTimeout = HttpConnectionParams.getSoTimeout(params);
		Log.d(TAG, "HTTP socket timeout is " + conTimeout);
		
		// Uses HTTP/1.1 with UTF-8 as the content charset; expect-continue is off, so request
		// bodies are sent at once instead of waiting for a 100 Continue reply.
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "utf-8");
		params.setBooleanParameter("http.protocol.expect-continue", false);
	
		// Plain sockets on port 80 serve http URLs, and the library's default SSL socket factory
		// on port 443 serves https URLs.
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
			.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(),
			443));
	
		// The thread-safe manager pools connections for this one client only, because every
		// request gets a new client.
		ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
		HttpClient httpclient = new DefaultHttpClient(cm, params);
	
		return httpclient;
	}
	
	/**
	 * To convert the InputStream to String we use the
	 * BufferedReader.readLine() method. We iterate until the BufferedReader
	 * return null which means there's no more data to read. Each line will
	 * appended to a StringBuilder and returned as String.
	 * 
	 */
	public static String convertStreamToString(InputStream is) {
	
		// The reader decodes with the platform default charset. Every line gains a trailing
		// newline, so "a\r\nb" becomes "a\nb\n", and an empty stream gives an empty string.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
	
		String line = null;
		// A read failure is only logged, and the text collected up to that point is still
		// returned.
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line).append("\n");
			}
		} catch (IOException e) {
			Log.e(TAG, "Exception in convertStreamToString", e);
		} finally {
			// The stream is closed in every case, including after a read failure.
			try {
				is.close();
			} catch (IOException e) {
				Log.e(TAG, "Exception in closing the input stream", e);
			}
		}
		return sb.toString();
	}
	
	
	/**
	 * Print the name/value pairs from a JSON object, for debugging etc..
	 *
	 * @param jo
	 * @throws JSONException
	 */
	private static void printJsonObject(JSONObject jo) throws JSONException {
		// Logs the whole object, then each name with its value; names() and toJSONArray(names)
		// follow the same key order, so index i pairs each name with its value.
		Log.d(TAG, "<jsonobject>\n" + jo.toString() + "\n</jsonobject>");
	
		// loop through the name/value pairs
		JSONArray names = jo.names();
		JSONArray values = jo.toJSONArray(names);
		for (int i = 0; i < values.length(); ++i) {
			Log.d(TAG, "<jsonname" + i + ">\n" + names.getString(i) + "\n</jsonname" + i + ">\n" +
				"<jsonvalue" + i + ">\n" + values.getString(i) + "\n</jsonvalue" + i + ">");
		}
	}
	// end:  functions used in methods of this class
	
	
	@Override
	public TermsOfService getTos(TosData tos) throws ArsException {
	
		// Stays null unless a body arrives and parses, so callers get null for a missing URL, an
		// empty entity, bad JSON or an I/O error.
		TermsOfService res = null;
	
		Log.d(TAG, "--->>> Performing getTos() ARS API");
	
		if (this.baseUrl == null) {
			Log.e(TAG, "ARS URL was not set");
			return res;
		}
	
		HttpClient httpclient = createHttpClient();
		String urlStr = baseUrl + "/tos?language=" +
			tos.getLanguage();

		String apiVersion = tos.getApiVersion();
		if (apiVersion != null) {
			urlStr += "&api_version=" + apiVersion;
		}

		String serviceName = tos.getService();
		if (serviceName != null) {
			urlStr += "&service=" + serviceName;
		}

		HttpGet httpGet = new HttpGet(urlStr);
		httpGet.setHeader("Content-Type", "application/json");

		try {

			HttpResponse response = httpclient.execute(httpGet);
			StatusLine statusLine = response.getStatusLine();

			int status = statusLine.getStatusCode();
			// Only exactly 200 passes, so 201 or 204 also throw, while codes below 200 fall
			// through. The status-only constructor leaves the ErrorResponse null.
			if (status > HttpStatus.SC_OK) {
				throw new ArsException(status);
			}

			Log.i(TAG, statusLine.toString());
			HttpEntity entity = response.getEntity();
			if (entity != null) {

				InputStream instream = entity.getContent();
				String result = convertStreamToString(instream);
				Log.i(TAG, result);

				// The body must be a single JSON object; anything else raises JSONException, which
				// is logged and leaves the result null.
				JSONObject jsonObj = new JSONObject(result);
				printJsonObject(jsonObj);

				res = new TermsOfService(jsonObj);

				// Closing the input stream will trigger connection
				// release
				instream.close();
			}

		} catch (JSONException je) {
			Log.e(TAG, "JSONException in getTos execution", je);
		} catch (IOException e) {
			Log.e(TAG, "IOException in getTos execution", e);
		} catch (ArsException ae) {
			// Rethrown here because the Throwable catch below would otherwise swallow it.
			throw ae;
		} catch (Throwable e) {
			// Any other failure, including runtime errors, is only logged, and res is returned as
			// it stands.
			Log.e(TAG, "Oops", e);
		}
	
		return res;
	}

	@Override
	public void setUserTos(UserTermsOfService userTos) throws ArsException {

		Log.d(TAG, "--->>> Performing setUserTos() ARS API with " + userTos);

		if (this.baseUrl == null) {
			Log.e(TAG, "ARS URL was not set");
			return;
		}

		HttpClient httpclient = createHttpClient();

		// Sends the user's consent as the JSON body of a PUT; the reply body is never read.
		String urlStr = baseUrl + "/userTos";

		HttpPut httpPut = new HttpPut(urlStr);
		httpPut.setHeader("Content-Type", "application/json");

		try {
			JSONObject jsonObj = userTos.toJsonObject();
			StringEntity entity = new StringEntity(jsonObj.toString());
			httpPut.setEntity(entity);

			HttpResponse response = httpclient.execute(httpPut);
			StatusLine statusLine = response.getStatusLine();
			int status = statusLine.getStatusCode();
			// Same rule as getTos: any code above 200 throws with only the status code.
			if (status > HttpStatus.SC_OK) {
				throw new ArsException(status);
			} else {
				Log.d(TAG, "User TOS were set successfully");
			}

		} catch (IOException ce) {
			// Unlike getTos, I/O failures are wrapped and thrown instead of ending in a quiet
			// return; other runtime exceptions pass out unchanged.
			String msg = "IOException in setUserTos execution";
			Log.e(TAG, msg, ce);
			throw new ArsException(msg, ce);
		}

	}
	
	@Override
	public void createAccountUser(AccountData accountData) throws ArsException {

		Log.d(TAG, "--->>> Performing createAccountUser() ARS API");
		if (this.baseUrl == null) {
			Log.e(TAG, "ARS URL was not set");
			return;
		}
		HttpClient httpclient = createHttpClient();
		// Follows the same PUT pattern as setUserTos, aimed at /createAccountUser, and logs the
		// full JSON body before sending it.
		String urlStr = baseUrl  + "/createAccountUser";
		HttpPut httpPut = new HttpPut(urlStr);
		httpPut.setHeader("Content-Type", "application/json");
		try {
			JSONObject jsonObj = accountData.toJsonObject();
			Log.d(TAG, "Account Data as JSON: "+jsonObj.toString());

			StringEntity entity = new StringEntity(jsonObj.toString());
			httpPut.setEntity(entity);

			HttpResponse response = httpclient.execute(httpPut);
			StatusLine statusLine = response.getStatusLine();
			int status = statusLine.getStatusCode();
			if (status > HttpStatus.SC_OK) {
				throw new ArsException(status);
			} else {
				Log.d(TAG, "User account was created successfully");
			}

		} catch (IOException ce) {
			String msg = "IOException in createAccountUser execution";
			Log.e(TAG, msg, ce);
			throw new ArsException(msg, ce);
		}
	}

	@Override
	public Credentials associateUserToDevice(AssociationData data) throws ArsException {

		Credentials credentials = null;
		Log.d(TAG, "--->>> Performing associateUserToDevice() ARS API");
		if (this.baseUrl == null) {
			Log.e(TAG, "ARS URL was not set");
			return credentials;
		}
		HttpClient httpclient = createHttpClient();
		String urlStr = baseUrl + "/associateUserDevice";
		// Uses POST and, unlike the other calls, expects a JSON reply that carries the
		// credentials.
		HttpPost httpPost = new HttpPost(urlStr);
		httpPost.setHeader("Content-Type", "application/json");
		try {
			JSONObject jsonObj = data.toJsonObject();
			StringEntity entity = new StringEntity(jsonObj.toString());
			httpPost.setEntity(entity);
			Log.d(TAG, data.toString());
			HttpResponse response = httpclient.execute(httpPost);
			StatusLine statusLine = response.getStatusLine();
			
			// Here the exception is built from the whole response, so it also parses the server's
			// JSON error body into an ErrorResponse when the response has an entity.
			if (statusLine.getStatusCode() > HttpStatus.SC_OK) {
				throw new ArsException(response);
			} 
			/*
			 * the answer may be empty, this is a safety measure
			 */
			HttpEntity entity2 = response.getEntity();
			if (entity2 != null) {
				InputStream instream = entity2.getContent();
				String result = convertStreamToString(instream);
				Log.d(TAG, result);

				// Credentials are built only from a parsable object; a JSONException is logged and
				// leaves the result null.
				JSONObject jsonObj2 = new JSONObject(result);
				printJsonObject(jsonObj2);

				credentials = new Credentials(jsonObj2);

				
				// Closing the input stream will trigger connection
				// release
				instream.close();
			}
			// Logged even when the body was empty and no credentials were created.
			Log.d(TAG,"User associated with device successfully");
		} catch (ArsException ae) {
			// Caught before Exception so the server's error reaches the caller instead of being
			// logged away.
			throw ae;
		} catch (JSONException je) {
			Log.e(TAG,"JSON syntax error",je);
		} catch (Exception e) {
			Log.e(TAG,"Exception in associateUserToDevice execution",e);
		}
		// Null when the URL is unset, the body is empty, or parsing or I/O failed.
		return credentials;
	}

}
