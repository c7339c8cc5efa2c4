package com.oblezo.sip.stack.dialog;

public enum ReinviteFail {
	AUTHORIZATION,
	
	/**
	 * response receive timeout happens after REINVITE request was sent
	 */
	RESPONSE_TIMEOUT,
	
	PROCEEDING_TIMEOUT,
	
	/**
	 * failure receive processing and fail sending OK response for incoming REINVITE 
	 */
	RECEIVE_NON_OK,	
	
	/**
	 * REINVITE request was canceled at protocol point when cancel is forbidden
	 */
	CANCELED,
	
	/**
	 * Failed to send request for some reason
	 */
	TRANSPORT_ERROR
}
