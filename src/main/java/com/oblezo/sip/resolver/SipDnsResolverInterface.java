package com.oblezo.sip.resolver;

import com.oblezo.uri.LocationUri;

import java.net.UnknownHostException;
import java.util.List;

public interface SipDnsResolverInterface {

	/**
	 * 
	 * @param scheme
	 * @param host
	 * @param port
	 * @param transport
	 * @return {@link List} of {@link LocationUri}
	 * @throws UnknownHostException
	 */
	public List<LocationUri> getUriList(String scheme, String host, int port, String transport)
			throws UnknownHostException;

	public List<LocationUri> getE164UriList(String e164Number, String dnsSuffix, String preferedDnsAddress)
			throws UnknownHostException, Exception;

}
