package com.oblezo.sdp;

import java.util.StringTokenizer;

/**
 * This class encapsulates SDP <I>b</I>-property field of SDP.
 * <p>
 * <b>Methods</b>
 * <ul>
 *  <li>constructors
 * 	<li>public Object clone()
 *	<li><i>void</i> scan(String s) throws SDPException
 *	<li>String toString()
 *	<li>public void setModifier(String modifier)
 *	<li>public void setValue(int value)
 *	<li>public String getModifier()
 *	<li>public int getValue()
 * </ul>
 */
public class Bandwidth implements Cloneable {

	String
		/** Modifier of SDP <I>b</I>-property field object;
		e.g. "CT" for Conference Total */
		modifier;
	int
		/** Value of SDP <I>b</I>-property field object */
		value = -1;
		
	/**
	 * Bandwidth constructor.
	 */
	public Bandwidth() {
	}
	/**
	 * Bandwidth constructor.
	 */
	public Bandwidth(String modifier, int value) {
		setModifier(modifier);
		setValue(value);
	}

	/**
	 * Make this object a clone of SDP Bandwidth object
	 *
	 * @return Copy of SDP Bandwidth object, with its own fields
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}


	/**
	 * Take all <i>bandwidth</i>  from SDP-format string.
	 *
	 * @param s String in SDP <i>bandwidth</i> format. Must not include
	 * <I>b=</I> and end string marker <I>CR LF</I>
	 * @exception SDPException Incorrect b-field SDP string
	 */
	public void scan(String s) throws SDPException { 
		StringTokenizer st = new StringTokenizer(s, ":", false);
		if(st.countTokens() != 2) {
			throw new SDPException("Bandwidth: wrong token number in string:\n" + s);
		}
		setModifier(st.nextToken());
		try {
			setValue(Integer.parseInt(st.nextToken()));
			if(getValue() < 0) {
				throw new NumberFormatException();
			}
		}
		catch(NumberFormatException e) {
			throw new SDPException("Bandwidth: wrong bandwidth number format in string:\n" + s);
		}
	}

	/**
	 * Check, that all mandatory fields of Bandwidth object initialized
	 * and ready to creation SDP-format string
	 * @exception SDPException Bandwidth object isn't initialized
	 */
	public void check() throws SDPException {
		if(modifier == null) {
			throw new SDPException("Bandwidth: modifier isn't defined");
		}
		if(value == -1) {
			throw new SDPException("Bandwidth: modifier isn't defined");
		}
	}
	
	/**
	 * SDP <i>bandwidth</i> field string.
	 *
	 * @return SDP <i>bandwidth</i> field string
	 */
	public String toString() {
		return (modifier + ':' + value);
	}
	/**
	 * Bandwidth modifier. 
	 * @param mod Modifier of SDP <I>b</I>-property field;
	 *  e.g. "CT" for Conference Total
	 */
	public void setModifier(String mod) {
		modifier = mod;
	}

	/**
	 * Modifier of <i>b</i>-line of SDP.
	 * @return Modifier of SDP <i>b</i>-line;<br>
	 *	e.g. "CT" for Conference Total
	 */
	public String getModifier() {
		return modifier;
	}

	/**
	 * Bandwidth value.
	 * @param v Value of SDP <I>b</I>-property field
	 */
	public void setValue(int v) {
		value = v;
	}

	/**
	 * Bandwidth value
	 * @return Value of SDP <i>b</i>-property field
	 */
	public int getValue() {
		return value;
	}

}
