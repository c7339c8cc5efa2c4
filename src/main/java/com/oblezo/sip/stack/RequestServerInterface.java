package com.oblezo.sip.stack;

import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.transport.TransportInfo;

/**
 * Interface to be implemented by request server extensions. A server is
 * registered for one or more methods, either from the configuration or by the
 * addRequestServer(...) method, and then gets incomingRequest(...) calls for
 * those methods.
 */
public interface RequestServerInterface {
	/**
	 * This method is called for every incoming request which has method set to
	 * the one of the methods, which have been specified during registration of
	 * server extension class. In the case the method has not been specified in
	 * method specified for this interface implementation the method
	 * <code>incomingRequest</code> will not be called. Should return
	 * <code>true</code> if it processed request, and <code>false</code> if it
	 * didn't process request. Should take care of sending back response.
	 *
	 * @param request
	 *            {@link SipRequest}
	 * @param requestTI
	 *            {@link TransportInfo}
	 */
	public boolean incomingRequest(SipRequest request, TransportInfo requestTI);
}
