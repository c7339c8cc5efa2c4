package com.oblezo.sdp;

/**
 * This class encapsulates SDP Encryption Key field.
 * <p>
<b>Methods</b>
<ul>
	<li>public Object clone()
	<li>public void scan(String str) throws SDPException
	<li>public String toString()
	<li>public String getMethod()
	<li>public String getKey()
	<li>public boolean hasKey()
	<li>public void setMethod(String method)
	<li>public void setKey(String key)
</ul>
 */
public class EncryptionKey implements Cloneable {
	
	String
		/** Method name of encryption key object */
		method,
		/** Key of encryption key object */
		key;
		
	/**
	 * Default EncryptionKey constructor.
	 */
	public EncryptionKey() {
	}
	/**
	 * Complete EncryptionKey constructor.
	 */
	public EncryptionKey(String method) {
		setMethod(method);
	}
	/**
	 * Complete EncryptionKey constructor.
	 */
	public EncryptionKey(String method, String key) {
		setMethod(method);
		setKey(key);
	}
	
	
	/**
	 * Make this object a clone of SDP object
	 *
	 * @return Copy of SDP object, with its own fields
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	
	/**
	 * Check, that all mandatory fields of EncryptionKey object initialized
	 * and ready to creation SDP-format string
	 * @exception SDPException SDP EncryptionKey object isn't initialized
	 */
	public void check() throws SDPException {
		if(method == null) {
			throw new SDPException("EncryptionKey: no defined");
		}
	}
	
	/**
	 * Take EncryptionKey from SDP-format string.
	 *
	 * @param str String in SDP EncryptionKey format. Must not include
	 * <I>k=</I> and end string marker <I>CR LF</I>
	 * @exception SDPException Incorrect EncryptionKey SDP string
	 */
	public void scan(String str) throws SDPException {
		int ix = str.indexOf(':');
		if(ix == -1) {
			setMethod(str);
			setKey(null);
		}
		else {
			setMethod(str.substring(0, ix));
			setKey(str.substring(ix+1));
		}
	}
	
	/**
	 * Return SDP EncryptionKey line string.
	 *
	 * @return SDP EncryptionKey field string
	 */
	public String toString() {
		return (key != null)? method + ':' + key: method;
	}
	/**
	 * Return Method field of SDP <I>k</I> line
	 *
	 * @return Method field of SDP <I>k</I> attribute
	 */
	public String getMethod() {
		return method;
	}
	/**
	 * Return key field of SDP <I>k</I> line
	 *
	 * @return Key field of SDP <I>k</I> line
	 */
	public String getKey() {
		return key;
	}
	/**
	 * Return true, if this SDP EncryptionKey has key field
	 */
	public boolean hasKey() {
		return (key != null);
	}
	
	
	/**
	 * Method field of SDP <I>k</I> line
	 * @param method method field
	 */
	public void setMethod(String method) {
		this.method = method;
	}
	/**
	 * Key field of SDP <I>k</I> line
	 * @param key Key field
	 */
	public void setKey(String key) {
		this.key = key;
	}
}
