package com.oblezo.sdp;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

/**
 * This class encapsulates SDP <I>o</I>- field of session description.
 * <p>
<b>Fields</b>
<ul>
	<li><i>public static final String networkType</i><br>
	SDP network type = "IN" /internet/
	<li><i>public static final String addressType</i><br>
	SDP address type = "IP4" = "Internet Protocol version 4"
	<li><i>String userName</i><br>
	User name field
	<li><i>long sessionId</i><br>
	Session identificator field
	<li><i>long sessionVersion</i><br>
	Session version options field
	<li><i>Object address</i><br>
	Address object: String or InetAddress
</ul>
<p>
<b>Methods</b>
<ul>
	<li>public Object clone() throws CloneNotSupportedException
	<li>GETTERS
	<li>SETTERS
	<li>public void scan(String s) throws SDPException
	<li>public void check() throws SDPException
	<li>public String toString()
</ul>
 */
public class Origin implements Cloneable {

	/** SDP network type - Internet */
	public static final String networkType = "IN";
	/** SDP address type - IP version 4 */
	public static final String addressType = "IP4";

	String
		/** User name field value */
		userName;
	long
		/** Session Id */
		sessionId = -1,
		/** Session version */
		sessionVersion = -1;
	Object // String or InetAddress
		/** Address */
		address;

	/**
	 * Full constructor.
	 */
	public Origin(String userName, long id, long version, String address) {
		setUserName(userName);
		setSessionId(id);
		setSessionVersion(version);
		setAddress(address);
	}
	/**
	 * Full constructor.
	 */
	public Origin(String userName, long id, long version, InetAddress address) {
		setUserName(userName);
		setSessionId(id);
		setSessionVersion(version);
		setAddress(address);
	}
	/**
	 * Default constructor.
	 */
	public Origin() {
	}

	/**
	 * Make this object a clone of SDP Origin object
	 *
	 * @return Copy of SDP Origin object, with its own fields
	 */
	public Object clone() throws CloneNotSupportedException {
		Origin newObject = (Origin) super.clone();
		if(address != null) {
			if(address instanceof InetAddress) {
				try {
					newObject.address = InetAddress.getByName(((InetAddress)address).getHostAddress());
				}
				catch(UnknownHostException e) {
					throw new CloneNotSupportedException("Origin: can't make clone: " + e);
				}
			}
		}
		return newObject;
	}

	/**
	 * Getters.
	 */
	public String getUserName() {
		return userName;
	}
	public long getSessionId() {
		return sessionId;
	}
	public long getSessionVersion() {
		return sessionVersion;
	}

	/**
	 * Address - local network address.
	 * @return Address of origin host
	 */
	public InetAddress getAddressAsInetAddress() throws SDPException {
		if(address instanceof String) {
			try {
				address = InetAddress.getByName((String)address);
			}
			catch(UnknownHostException e) {
				throw new SDPException("Can't resolve address:" + e);
			}
		}
		return (InetAddress) address;
	}

	/**
	 * Address - local network address.
	 * @return Address of origin host
	 */
	public String getAddress() {
		return (address instanceof String)? (String)address: ((InetAddress)address).getHostAddress();
	}

	/**
	 * Setters.
	 */
	public void setUserName(String un) {
		userName = un;
	}
	public void setSessionId(long id) {
		sessionId = id;
	}
	public void setSessionVersion(long v) {
		sessionVersion = v;
	}
	public void setAddress(String str) {
		address = str;
	}
	public void setAddress(InetAddress a) {
		address = a;
	}

	/**
	 * Take all <i>origin</i>  from SDP-format string.
	 *
	 * @param s String in SDP <i>origin</i> format. Must not include
	 * <I>o=</I> and end string marker <I>CR LF</I>
	 * @exception SDPException Incorrect o-field SDP origin
	 */
	public void scan(String s) throws SDPException {
		StringTokenizer st = new StringTokenizer(s, " ", false);
		if(st.countTokens() != 6) {
			throw new SDPException("Origin: wrong token number in string:\n" + s);
		}
		setUserName(st.nextToken());
		try {
			setSessionId(Long.parseLong(st.nextToken()));
			if(getSessionId() < 0) {
				throw new NumberFormatException();
			}
		}
		catch(NumberFormatException e) {
			throw new SDPException("Origin: wrong sessionId number format in string:\n" + s);
		}
		try {
			setSessionVersion(Long.parseLong(st.nextToken()));
			if(getSessionVersion() < 0) {
				throw new NumberFormatException();
			}
		}
		catch(NumberFormatException e) {
			throw new SDPException("Origin: wrong sessionVersion number format in string:\n" + s);
		}
		String s2;
		s2 = st.nextToken();
		if(!s2.equals(Origin.networkType)) {
			throw new SDPException("Origin: wrong value of field 'network type'=" + s2 + ", must be 'IN'");
		}
		s2 = st.nextToken();
		if(!s2.equals(Origin.addressType)) {
			throw new SDPException("Origin: wrong value of field 'address type'=" + s2 + ", must be IP4");
		}
		setAddress(st.nextToken());
	}

	/**
	 * Check, that all mandatory fields of SDP Origin object initialized
	 * and ready to creation SDP-format string
	 * @exception SDPException SDP Origin object isn't initialized
	 */
	public void check() throws SDPException {
		if(userName == null) {
			throw new SDPException("Origin: userName isn't defined");
		}
		if(sessionId == -1) {
			throw new SDPException("Origin: sessionId isn't defined");
		}
		if(sessionVersion == -1) {
			throw new SDPException("Origin: sessionVersion ins't defined");
		}
		if(address == null) {
			throw new SDPException("Origin: address isn't defined");
		}
	}
	/**
	 * SDP <i>origin</i> field string
	 *
	 * @return SDP <i>origin</i> field string
	 */
	public String toString() {
		return getUserName() + ' '
			+ getSessionId() + ' '
			+ getSessionVersion() + ' '
			+ Origin.networkType + ' '
			+ Origin.addressType + ' '
			+ getAddress();
	}
}
