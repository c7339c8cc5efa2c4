package com.oblezo.sip.resolver;

import com.oblezo.dns.dnsjava.JAVA_DNSHandler;
import com.oblezo.mvutil.Log;
import com.oblezo.uri.LocationUri;

import java.net.UnknownHostException;
import java.util.List;

/**
 * Used to resolve domain or e.164 number to IP, by using either ENUM or DNS
 * resolver
 */
@SuppressWarnings("deprecation")
public class SipDnsResolver implements SipDnsResolverInterface {

	private static final String TAG = "DnsResolver";

	/**
	 * Set a special timeout for a specific request
	 **/
	public static void setTimeout(int seconds) {
		JAVA_DNSHandler.setTimeout(seconds);
	}

	public static void setAQueryDefault(boolean simpleDnsOnly) {
		JAVA_DNSHandler.setAQueryDefault(simpleDnsOnly);
	}

	/**
	 * 
	 * @param scheme
	 *            - null => default - sip
	 * @param host
	 * @param port
	 *            - port == -1 if not specified
	 * @param transport
	 *            - transport == null if not specified
	 * @return {@link List} of {@link LocationUri}
	 * @throws UnknownHostException
	 */
	public List<LocationUri> getUriList(String scheme, String host, int port, String transport)
			throws UnknownHostException {

		if (scheme == null) {
			scheme = "sip"; // rfc 3263- if no scheme is defined the scheme is
							// 'sip'
		}

		StringBuilder sb = new StringBuilder();
		sb.append(scheme).append(':').append(host);
		// Only a positive port is written; -1 or 0 leaves it out, giving for example
		// "sip:host;transport=tcp".
		if (port > 0)
			sb.append(':').append(port);
		if (transport != null)
			sb.append(";transport=").append(transport);

		String strURL = sb.toString();

		Log.d(TAG, "DNS request to resolve:" + strURL);

		try {
			long time = System.currentTimeMillis();
			List<LocationUri> result = LocationResolver.resolve(strURL, false, null, host);
			if ((result == null) || (result.isEmpty())) {
				Log.d(TAG, "DNS resolver did not find any entries, returning unknown host");
				throw new UnknownHostException(strURL);
			}
			Log.d(TAG, "DNS resolver time=" + (System.currentTimeMillis() - time));

			return result;
		} catch (Exception e) {
			// This also catches the UnknownHostException thrown for an empty result, so every
			// failure reaches callers with this message form. The original exception survives only
			// as text.
			throw new UnknownHostException(host + ":" + port + " ==> " + host + ":" + port + " " + e.toString());
		}
	}

	public List<LocationUri> getE164UriList(String e164Number, String dnsSuffix, String preferedDnsAddress)
			throws UnknownHostException, Exception {

		// An empty number throws StringIndexOutOfBoundsException here rather than the Exception
		// below.
		if (e164Number.charAt(0) != '+') {
			Log.e(TAG, "E164 Number is not written in the full form");
			throw new Exception("E164 Number is not written in the full form.");
		}

		if (dnsSuffix == null)
			dnsSuffix = "e164.arpa";

		StringBuffer buff = new StringBuffer("");
		// Keep the leading '+', drop every other non-digit
		buff.append(e164Number.charAt(0));
		for (int i = 1; i < e164Number.length(); i++) {
			char c = e164Number.charAt(i);
			if (Character.isDigit(c)) {
				buff.append(c);
			}
		}
		e164Number = buff.toString();

		StringBuffer sb = new StringBuffer();
		// Drops the leading '+', leaving only the digits that form the domain labels.
		for (int i = 0; i < e164Number.length(); i++) {
			char c = e164Number.charAt(i);
			if (Character.isDigit(c)) { // only digits
				sb.append(c);
			}
		}

		StringBuilder sb2 = new StringBuilder();
		for (int i = 0; i < sb.length(); i++) {
			sb2.append(sb.charAt(i));
			sb2.append('.');
		}
		// Each digit is one character, so reversing the dotted string reverses the digit order:
		// "+1 555 12" becomes "1.5.5.5.1.2", then "2.1.5.5.5.1.e164.arpa". If no digits remain,
		// the builder is empty and this call throws StringIndexOutOfBoundsException outside the
		// try.
		sb2.deleteCharAt(sb2.length() - 1);
		sb2.reverse();
		sb2.append("." + dnsSuffix);
		String strURL = sb2.toString();

		Log.d(TAG, "DNS request to  resolve:" + strURL);

		try {
			List<LocationUri> result = null;
			long time = System.currentTimeMillis();
			// The last argument is the '+'-prefixed number, not the dotted domain.
			result = LocationResolver.resolve(strURL, true, preferedDnsAddress, e164Number);
			if ((result == null) || (result.isEmpty())) {
				Log.d(TAG, "DNS resolver did not find any entries, returning unknown host");
				throw new UnknownHostException(strURL);
			}
			if (Log.isLoggable(TAG, Log.DEBUG))
				Log.d(TAG, "dns resolver time=" + (System.currentTimeMillis() - time));
			return result;
		} catch (Exception e) {
			throw new UnknownHostException("Failed to resolve E164 number " + strURL + " " + e.toString());
		}
	}

}
