/*
 * Turns a method name into an enum constant by switching on the first character, then comparing
 * the exact strings for that letter. Any name that is not listed maps to UNKNOWN.
 */
package com.oblezo.sip.stack.util;

enum SipMethod
{
	INVITE, OPTIONS, BYE, CANCEL, REGISTER, SUBSCRIBE, NOTIFY, MESSAGE, UPDATE, PRACK, INFO, REFER, PUBLISH, UNKNOWN;

	/**
	 * Matching is case-sensitive, so "invite" gives UNKNOWN. An empty name makes charAt(0) throw
	 * StringIndexOutOfBoundsException, and a null name throws NullPointerException.
	 */
	static SipMethod getMethod(String name) {
		switch (name.charAt(0)) {
			case 'B':
				if ("BYE".equals(name)) {
					return BYE;
				}
				break;
			case 'C':
				if ("CANCEL".equals(name)) {
					return CANCEL;
				}
				break;
			case 'I':
				if ("INVITE".equals(name)) {
					return INVITE;
				}
				if ("INFO".equals(name)) {
					return INFO;
				}
				break;
			case 'M':
				if ("MESSAGE".equals(name)) {
					return MESSAGE;
				}
				break;
			case 'N':
				if ("NOTIFY".equals(name)) {
					return NOTIFY;
				}
				break;
			case 'O':
				if ("OPTIONS".equals(name)) {
					return OPTIONS;
				}
				break;
			case 'P':
				if ("PRACK".equals(name)) {
					return PRACK;
				}
				if ("PUBLISH".equals(name)) {
					return PUBLISH;
				}
				break;
			case 'R':
				if ("REGISTER".equals(name)) {
					return REGISTER;
				}
				if ("REFER".equals(name)) {
					return REFER;
				}
				break;
			case 'S':
				if ("SUBSCRIBE".equals(name)) {
					return SUBSCRIBE;
				}
				break;
			case 'U':
				if ("UPDATE".equals(name)) {
					return UPDATE;
				}
				break;
		}
		// Reached when the first letter is not a case above, or when it matches but no full name
		// does, such as "REGISTRAR".
		return UNKNOWN;
	}
}
