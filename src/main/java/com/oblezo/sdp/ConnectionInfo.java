package com.oblezo.sdp;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

/**
 * This class encapsulates SDP <I>c</I>- field of SDP.
 * <p>
 * <b>Fields</b>
 * <ul>
 *	<li><i>public static final String networkType</i><br>
 *	SDP network type = "IN" /internet/
 *	<li><i>String addressType</i><br>
 *	Address type used in SDP = "IP4" or "IP6"
 *	<li><i>Object address</i><br>
 *	Base host address in one row, as String or InetAddress
 *  <li><i>int ttl</i><br>
 *  Time to live, up to 255
 *  <li><i>int numberOfAddresses</i><br>
 *  Number of adresses allocated
 * </ul>
 * <p>
 * <b>Methods</b>
 * <ul>
 *  <li>constructors
 * 	<li>public Object clone()
 *	<li><i>void</i> scan(String s) throws SDPException
 *	<li>String toString()
 *  <li>String getAddress()
 *	<li>public InetAddress getAddressAsInetAddress() throws SDPException
 *	<li>int getTTL()
 *	<li>int getNumberOfAddresses()
 *	<li>String getAddressType()
 *	<li>void setAddress(String)
 *	<li>void setAddress(InetAddress)
 *	<li>void setTTL(int ttl)
 *	<li>void setNumberOfAddresses(int n)
 * </ul>
 */
public class ConnectionInfo implements Cloneable {

	/** SDP network type - Internet */
	public static final String networkType = "IN";
	String
		/** SDP address type: IP4, IP6, ... */
		addressType = "IP4";
	Object // String or InetAddress
		/** Base host address in one row */
		address;
	int
		/** Scope of multicast address; 255 - world */
		ttl,
		/** Number of consecutive addresses allocated, from "base" address
		* with "+1" increment */
		numberOfAddresses;

	/**
	 * Full constructor.
	 * @param address IP address as string - base of addresses diapason
	 * @param ttl IP TTL of multicast IP address
	 * @param numberOfAddresses Multicast addresses number, from <i>address</i> with <i>+1</i> as address increment
	 */
	public ConnectionInfo(String address, int ttl, int numberOfAddresses) {
		setAddress(address);
		setTTL(ttl);
		setNumberOfAddresses(numberOfAddresses);
	}
	/**
	 * Full constructor.
	 */
	public ConnectionInfo(InetAddress address, int ttl, int numberOfAddresses) {
		setAddress(address);
		setTTL(ttl);
		setNumberOfAddresses(numberOfAddresses);
	}
	/**
	 * Empty constructor.
	 */
	public ConnectionInfo() {
		this((String)null, -1, -1);
	}
	/**
	 * Constructor.
	 */
	public ConnectionInfo(InetAddress address) {
		this(address, -1, -1);
	}
	/**
	 * Constructor.
	 */
	public ConnectionInfo(InetAddress address, int ttl) {
		this(address, ttl, -1);
	}
	/**
	 * Constructor.
	 */
	public ConnectionInfo(String address) {
		this(address, -1, -1);
	}
	/**
	 * Constructor.
	 */
	public ConnectionInfo(String address, int ttl) {
		this(address, ttl, -1);
	}

	/**
	 * Take all <i>connection</i>  from SDP-format string.
	 *
	 * @param s String in SDP <i>connection</i> format. Must not include
	 * <I>c=</I> and end string marker <I>CR LF</I>
	 * @exception SDPException Incorrect c-field SDP string
	 */
	public void scan(String s) throws SDPException { 
		StringTokenizer st = new StringTokenizer(s, " ", false);
		if(st.countTokens() != 3) {
			throw new SDPException("ConnectionInfo: wrong token number in string:\n" + s);
		}
		String s2 = st.nextToken();
		if(!s2.equals(ConnectionInfo.networkType)) {
			throw new SDPException("ConnectionInfo: wrong network type=" + s2 + ", must be 'IN'");
		}
		addressType = st.nextToken();
		if(!addressType.equals("IP4") && !addressType.equals("IP6")) {
			throw new SDPException("ConnectionInfo: wrong address type=" + addressType + ", must be IP4 or IP6");
		}
		address = st.nextToken(" /");
		if(st.hasMoreTokens()) {
			String s3 = st.nextToken(" /");
			try {
				setTTL(Integer.parseInt(s3));
				if( (getTTL() < 0) || (getTTL() > 255) ) {
					throw new NumberFormatException();
				}
			}
			catch(NumberFormatException e) {
				throw new SDPException("ConnectionInfo: wrong ttl number format in string:\n" + s);
			}
			if(st.hasMoreTokens()) {
				s2 = st.nextToken(" /");
				try {
					setNumberOfAddresses(Integer.parseInt(s2));
					if(getNumberOfAddresses() < 0) {
						throw new NumberFormatException();
					}
				}
				catch(NumberFormatException e) {
					throw new SDPException("ConnectionInfo: wrong numberOfAddresses number format in string:\n" + s);
				}
			}
			else setNumberOfAddresses(-1);
		}
		else {
			setTTL(-1);
			setNumberOfAddresses(-1);
		}
	}

	/**
	 * Check, that all mandatory fields of <I>ConnectionInfo</I> object initialized
	 * and ready to creation SDP-format string
	 * @exception SDPException <I>ConnectionInfo</I> object isn't initialized
	 */
	public void check() throws SDPException {
		if(address == null) {
			throw new SDPException("ConnectionInfo: address isn't defined");
		}
		if((ttl < -1) || (ttl > 255)) {
			throw new SDPException("ConnectionInfo: illegal ttl value:" + ttl);
		}
		if(numberOfAddresses < -1) {
			throw new SDPException("ConnectionInfo: illegal numberOfAddresses value:" + numberOfAddresses);
		}
		if((numberOfAddresses != -1) && (ttl == -1)) {
			throw new SDPException("ConnectionInfo: defined numberOfAddresses and undefined ttl");
		}
	}

	/**
	 * SDP <i>connection</i> field string.
	 *
	 * @return SDP <i>connection</i> field string
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(ConnectionInfo.networkType);
		sb.append(' ');
		sb.append(addressType);
		sb.append(' ');
		sb.append(getAddress());

		if(ttl != -1) {
			sb.append('/');
			sb.append(ttl);
			if(numberOfAddresses != -1) {
				sb.append('/');
				sb.append(numberOfAddresses);
			}
		}
		return sb.toString();
	}

	/**
	 * Base host address in one row.
	 * @return SDP <i>c</i>-line: address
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
	 * Base host address in one row.
	 * @return SDP <i>c</i>-line: address
	 */
	public String getAddress() {
		return (address instanceof String)? (String)address: ((InetAddress)address).getHostAddress();
	}
	/**
	 * Time to Live (host multicast scope).
	 * @return SDP Connection IP TTL value
	 */
	public int getTTL() {
		return ttl;
	}
	/**
	 * Number of consecutive IP addresses allocated, with serial increment +1.
	 * @return Number of multicast addresses
	 */
	public int getNumberOfAddresses() {
		return numberOfAddresses;
	}
	/**
	 * Return Connection info address type
	 * @return "IP4", "IP6" or other adrress type
	 */
	public String getAddressType() {
		return addressType;
	}

	/**
	 * Base host address in one row
	 * @param address InetAddress object containing host address
	 */
	public void setAddress(InetAddress address) {
		this.address = address;
	}
	/**
	 * Base host address in one row.
	 * @param address String containing host address
	 */
	public void setAddress(String address) {
		this.address = address;
	}
	/**
	 * Time to Live - host multicast scope.
	 * @param t Time to live.
	 */
	public void setTTL(int t) {
		ttl = t;
	}
	/**
	 * Number of consecutive IP addresses allocated, with serial increment <I>+1</I>.
	 * @param n Number of addresses
	 */
	public void setNumberOfAddresses(int n) {
		numberOfAddresses = n;
	}
	/**
	 * Point subnet extension address type.
	 * @param addressType Address type: "IP4", "IP6" or other adrress type
	 */
	public void setAddressType(String addressType) {
		this.addressType = addressType;
	}

	/**
	 * Make this object a clone of SDP Connection object. An InetAddress
	 * <i>address</i> is copied into a new InetAddress object.
	 *
	 * @return Copy of SDP Connection object, with its own fields
	 */
	public Object clone() throws CloneNotSupportedException {
		ConnectionInfo newObject = (ConnectionInfo) super.clone();
		if(address != null) {
			if(address instanceof InetAddress) {
				try {
					newObject.address = InetAddress.getByName(((InetAddress)address).getHostAddress());
				}
				catch(UnknownHostException e) {
					throw new CloneNotSupportedException("Connection info: can't make clone: " + e);
				}
			}
		}
		return newObject;
	}
}
