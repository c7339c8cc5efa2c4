package com.oblezo.sdp;

/**
 * This class encapsulates SDP Attribute field.
 * <p>
 * <b>Methods</b>
 * <ul>
 * 	<li>constructors
 *  <li>public Object clone()
 *	<li>public void scan(String str) throws SDPException
 *	<li>public String toString()
 *  <li>public String getName()
 *	<li>public String getValue()
 *	<li>public boolean hasValue()
 *	<li>public void setName(String name)
 *	<li>public void setValue(String value)
 * </ul>
 */
public class Attribute implements Cloneable {
	
	String
		/** Name of Attribute field object */
		name,
		/** Value of Attribute field object */
		value;
		
	/**
	 * Default Attribute constructor.
	 */
	public Attribute() {
	}
	/**
	 * Complete Attribute constructor.
	 */
	public Attribute(String name) {
		this(name, null);
	}
	/**
	 * Complete Attribute constructor.
	 */
	public Attribute(String name, String value) {
		setName(name);
		setValue(value);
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
	 * Check, that all mandatory fields of Attribute object initialized
	 * and ready to creation SDP-format string
	 * @exception SDPException SDP Attribute object isn't initialized
	 */
	public void check() throws SDPException {
		if(name == null) {
			throw new SDPException("Attribute: no defined");
		}
	}

	/**
	 * Take Attribute from SDP-format string.
	 *
	 * @param str String in SDP Attribute format. Must not include
	 * <I>a=</I> and end string marker <I>CR LF</I>
	 * @exception SDPException Incorrect Attribute SDP string
	 */
	public void scan(String str) throws SDPException {
		int ix = str.indexOf(':');
		if(ix == -1) {
			setName(str);
			setValue(null);
		}
		else {
			setName(str.substring(0, ix));
			setValue(str.substring(ix+1));
		}
	}
	
	/**
	 * Return SDP Attribute line string.
	 *
	 * @return SDP Attribute field string
	 */
	public String toString() {
		return (value != null)? name + ':' + value: name;
	}
	/**
	 * Return Name field of SDP <I>a</I> attribute line
	 *
	 * @return Name field of SDP <I>a</I> attribute
	 */
	public String getName() {
		return name;
	}
	/**
	 * Return Value field of SDP <I>a</I> attribute line
	 *
	 * @return Value field of SDP <I>a</I> attribute line
	 */
	public String getValue() {
		return value;
	}
	/**
	 * Return true, if this SDP Attribute has value
	 */
	public boolean hasValue() {
		return (value != null);
	}
	
	
	/**
	 * Name field of SDP <I>a</I> line
	 * @param name name field
	 */
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * Value field of SDP <I>a</I> line
	 * @param value Value field
	 */
	public void setValue(String value) {
		this.value = value;
	}
}
