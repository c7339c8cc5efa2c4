package com.dalsaren.fbphone.xmpp;

import com.novell.sasl.client.FacebookSaslClient;

import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.sasl.SASLMechanism;
import org.jivesoftware.smack.util.StringUtils;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * Facebook chat's SASL mechanism X-FACEBOOK-PLATFORM for a legacy session: the user name given to
 * login() is the session key, the password the session secret. The server's challenge
 * ("version=1&method=…&nonce=…") is answered with method, nonce, api_key, session_key, call_id
 * and v=1.0, signed by sig = md5 of those parameters sorted by name ("name=value" concatenated)
 * followed by the session secret.
 */
public class FacebookPlatformSASLMechanism extends SASLMechanism {

	public static final String NAME = "X-FACEBOOK-PLATFORM";

	public FacebookPlatformSASLMechanism(SASLAuthentication saslAuthentication) {
		super(saslAuthentication);
	}

	@Override
	protected String getName() {
		return NAME;
	}

	/**
	 * Keeps the session key and secret and asks for the challenge (the mechanism has no initial response).
	 */
	@Override
	public void authenticate(String username, String host, String password) throws IOException, XMPPException {
		this.authenticationId = username;
		this.hostname = host;
		this.password = password;
		getSASLAuthentication().send(new AuthMechanism(getName(), null));
	}

	@Override
	public void challengeReceived(String challenge) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : new String(StringUtils.decodeBase64(challenge), "UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		String method = params.get("method");
		String nonce = params.get("nonce");
		String callId = Long.toString(System.currentTimeMillis());

		// sorted by name: api_key, call_id, method, nonce, session_key, v
		String sig = md5("api_key=" + FacebookSaslClient.API_KEY + "call_id=" + callId + "method=" + method
				+ "nonce=" + nonce + "session_key=" + authenticationId + "v=1.0" + password);
		String response = "api_key=" + FacebookSaslClient.API_KEY + "&call_id=" + callId + "&method=" + method
				+ "&nonce=" + nonce + "&session_key=" + authenticationId + "&v=1.0&sig=" + sig;

		getSASLAuthentication().send(new Response(StringUtils.encodeBase64(response.getBytes("UTF-8"), false)));
	}

	private static String md5(String text) throws IOException {
		try {
			return StringUtils.encodeHex(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")));
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e.toString());
		}
	}
}
