/*
 * Represents a SIP request: the method and the request URL of its start line. The constructor
 * marks the message as a request. Setters call change() before writing. getStartLine refuses to
 * build "METHOD URI SIP/2.0" unless both parts are set. toShortString gives a one-line summary for
 * logs. The Externalizable methods only delegate to SipMessage.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Class describing SIP Request-Line token. Contains method and request URL
 * fields.
 * 
 */
public class SipRequest extends SipMessage implements Externalizable
{
	private static final long serialVersionUID = 5210790539952728731L;

	// methods
	public static final String METHOD_INVITE = "INVITE";
	public static final String METHOD_CANCEL = "CANCEL";
	public static final String METHOD_ACK = "ACK";
	public static final String METHOD_BYE = "BYE";
	public static final String METHOD_REGISTER = "REGISTER";
	public static final String METHOD_OPTIONS = "OPTIONS";
	public static final String METHOD_MESSAGE = "MESSAGE";
	public static final String METHOD_SUBSCRIBE = "SUBSCRIBE";
	public static final String METHOD_NOTIFY = "NOTIFY";
	public static final String METHOD_REFER = "REFER";
	public static final String METHOD_INFO = "INFO";
	public static final String METHOD_PUBLISH = "PUBLISH";
	public static final String METHOD_PRACK = "PRACK";
	public static final String METHOD_UPDATE = "UPDATE";

	// Attributes

	/**
	 * SIP request method (
	 * {@link SipRequest#METHOD_MESSAGE INVITE|ACK|REGISTER|MESSAGE|
	 * OPTIONS|ACK|CANCEL|BYE|SUBSCRIBE|NOTIFY|INFO|UPDATE} etc...) SIP-Token:
	 * Request-Line.method
	 */
	private String method;

	/**
	 * Request-URL(Request-Line.Request-URI).
	 */
	private SipURL requestURL;

	// //////////////////////////////////////////////////////////////////////
	// Constructor
	// Description: Default constructor for SipRequest class.
	// //////////////////////////////////////////////////////////////////////
	public SipRequest()
	{
		// Marks the message as a request, as opposed to a response.
		isRequest = true;
	}

	public final String getMethod()
	{
		return method;
	}

	public final void setMethod(String method) throws SipException
	{
		change();
		this.method = method;
	}

	public final boolean hasRequestURL()
	{
		return requestURL != null;
	}

	public final SipURL getRequestURL()
	{
		return requestURL;
	}

	public final void setRequestURL(SipURL requestURL) throws SipException
	{
		change();
		this.requestURL = requestURL;
	}

	@Override
	public final String getStartLine() throws SipException
	{
		String methodName = getMethod();
		SipURL requestURLName = getRequestURL();

		// Both parts are required. With method INVITE and URL sip:bob@host the result is "INVITE
		// sip:bob@host SIP/2.0".
		if (methodName == null)
			throw new SipException("Can't build SipRequest " + "with undefined method");
		if (requestURLName == null)
			throw new SipException("Can't build SipRequest " + "with undefined request URL");

		return methodName + " " + requestURLName + " SIP/2.0";
	}

	@Override
	public final String toShortString(boolean full)
	{
		try
		{
			// The short form is just the method name.
			if (!full)
				return getMethod();

			StringBuilder sb = new StringBuilder();
			sb.append("/request:");
			sb.append(getMethod()).append(' ').append(getRequestURL());
			sb.append(" CallId: ").append(getCallId());
			sb.append(" CSeq: ").append(getCSeq().getSequenceNumber());
			sb.append(' ');
			// A missing Via is printed as "Via: null" rather than failing.
			Via v = getVia(true);
			if (v == null)
				sb.append(" Via: ").append("null");
			else
				sb.append(v.toString());
			sb.append('/');

			return sb.toString();
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public Object clone()
	{
		SipRequest request = (SipRequest) super.clone();
		// super.clone copies the rest of the message; the request URL is cloned separately here.
		request.requestURL = (SipURL) requestURL.clone();
		return request;
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		// Only SipMessage's state is read here; this class adds nothing for method or requestURL.
		super.readExternal(in);
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException
	{
		super.writeExternal(out);
	}
}
