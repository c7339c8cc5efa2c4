/*
 * Checked exception for SIP stack failures, optionally carrying a message and a cause.
 */
package com.oblezo.sip.stack;

public class SipException extends Exception {

	private static final long serialVersionUID = 195086722062686674L;

	public SipException() {
		super();
	}

	public SipException(String s) {
		super(s);
	}

	public SipException(String s, Throwable e) {
		super(s, e);
	}

}
