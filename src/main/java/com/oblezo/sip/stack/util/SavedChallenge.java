/*
 * Keeps a digest challenge together with its cnonce, nonce count and a proxy flag, so later
 * requests can reuse them. The constructor sets these values once, and getNextNC advances the
 * stored count on each call.
 */
package com.oblezo.sip.stack.util;

import com.oblezo.sip.stack.message.auth.DigestChallenge;

import java.io.Serializable;

/*
 * A class to save challenge information between requests.
 * Nonce count and CNonce are being used and updated in
 * subsequent requests.
 */
class SavedChallenge implements Serializable {
	private static final long	serialVersionUID	= 1281379661601317806L;
	/**
	 * Starts false; setUpdateEnabled is the only way to set it, and nothing here turns it back
	 * off.
	 */
	boolean		updateEnabled	= false;

	public void setUpdateEnabled() {
		updateEnabled = true;
	}
	
	public boolean isUpdateEnabled() {
		return updateEnabled;
	}

	DigestChallenge	challenge;

	public DigestChallenge getChallenge() {
		return this.challenge;
	}

	boolean		isProxy;
	
	public boolean isProxy() {
		return this.isProxy;
	}

	String		cnonce;
	long		nc;

	public SavedChallenge(boolean isProxy, DigestChallenge challenge,
						  String cnonce, long nc) {
		this.isProxy = isProxy;
		this.challenge = challenge;
		this.cnonce = cnonce;
		this.nc = nc;
	}

	public String getCNonce() {
		return cnonce;
	}

	/**
	 * Increments before returning and changes the stored value. A saved nc of 0 gives 1 on the
	 * first call and 2 on the second.
	 */
	public long getNextNC() {
		return ++nc;
	}

	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();
		str.append("SavedChallenge: ").append(
				"updateEnabled=").append(updateEnabled).append(" ").append(
				isProxy ? " proxy" : " not proxy").append(" ").append(
				challenge).append("\n");
		str.append("cnonce=").append(cnonce).append(" nc=").append(nc);
		return str.toString();
	}
}
