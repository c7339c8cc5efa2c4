package com.dalsaren.fbphone;

/**
 * The outcome of a Facebook sign-in. The start activity waits on this object while
 * LoginHandler signs in; the handler sets the reason and notifies it.
 */
public class LoginResult {

	public enum Reason { SUCCESS, USER_CANCELLED, GENERAL_ERROR, FACEBOOK_ERROR }

	private volatile Reason reason;

	public void setReason(Reason reason) {
		this.reason = reason;
	}

	public Reason getReason() {
		return reason;
	}
}
