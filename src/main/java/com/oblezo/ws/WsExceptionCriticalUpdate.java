package com.oblezo.ws;

/**
 * The CMS says a critical update must be installed before the client may go on.
 */
public class WsExceptionCriticalUpdate extends WsException {

	private final String updateLink;

	public WsExceptionCriticalUpdate(String msg, String updateLink) {
		super(msg);
		this.updateLink = updateLink;
	}

	public String getUpdateLink() {
		return updateLink;
	}
}
