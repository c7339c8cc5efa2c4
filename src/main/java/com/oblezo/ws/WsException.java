package com.oblezo.ws;

/**
 * A failure reported by the CMS or met while talking to it.
 */
public class WsException extends Exception {

	public WsException(String msg) {
		super(msg);
	}
}
