/*
 * Parses a sed-style expression such as /pattern/replacement/i, with '/' or '!' as delimiter, and
 * rewrites a stored string with it. The constructor splits the expression into pattern,
 * replacement and flag fields, and getReplacement full-matches the string and expands group
 * references.
 */
package com.oblezo.mvutil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Regexp {
	private static final String TAG = "Regexp";
	
	String ere;
	String flag;
	String repl;
	
	String match;
	
	public Regexp(String ere, String match) {
		this.match = match;
		if (!parseExpression(ere)) {
			Log.d(TAG, "Parsing was not performed.");
		}
	}
	
	private boolean parseExpression(String ere) {
		if(ere.startsWith("\"")) {
			ere = ere.substring(1);
		}
		if(ere.endsWith("\"")) {
			ere = ere.substring(0, ere.length() - 1);
		}
		ere = clearDoubleBackSlash(ere);
		char delimeter = ere.charAt(0);
		
		if (delimeter != '/' && delimeter != '!') {
			Log.e(TAG, "in Regexp: delimeter = \""+ delimeter + "\" is not valid");
			return false;
		}
		
		int firstDelimeter = 0;
		int secondDelimeter = ere.indexOf(delimeter, ++firstDelimeter);
		
		if (secondDelimeter < 0) {
			Log.e(TAG, "in Regexp: delimeter = \""+ delimeter + "\" exists only 1, but not 3");
			return false;
		}
		this.ere = ere.substring(firstDelimeter, secondDelimeter);
		
		int thirdDelimeter = ere.indexOf(delimeter, ++secondDelimeter);

		// With no third delimiter the rest is the replacement and flag stays null, so matching is
		// case-sensitive.
		if (thirdDelimeter < 0) {
			this.repl = ere.substring(secondDelimeter);
			return true;
		}
		
		this.repl = ere.substring(secondDelimeter, thirdDelimeter);
		
		this.flag = ere.substring(++thirdDelimeter);
		if (this.flag.length() > 0 && !this.flag.equals("i")) {
			Log.i(TAG, "in regexp: flag = \"" + this.flag + "\" is not valid.");
			return false;
		}

		return true;
	}
	
	public String getReplacement() {
		Pattern p;
		if (flag != null && flag.length() > 0) {
			p = Pattern.compile(ere, Pattern.CASE_INSENSITIVE);
		} else {
			p = Pattern.compile(ere);	
		}
		
		Matcher m = p.matcher(match);
		// matches() requires the whole string to match the pattern.
		if (!m.matches()) {
			Log.d(TAG , "The given string \"" + match + "\" doesn't match pattern \"" + ere + "\"");
			return null;
		}
		StringBuilder result = new StringBuilder();
		int i = 0;
		while (i < repl.length()) {
			char c = repl.charAt(i);
			// A backslash followed by a digit is a group reference; \0 gives the whole match.
			if (c == '\\' && i + 1 < repl.length() && repl.charAt(i + 1) >= '0' && repl.charAt(i + 1) <= '9') {
				int group = repl.charAt(i + 1) - '0';
				int end = i + 2;
				// Digits are added while the number stays within groupCount: with 12 groups \12
				// means group 12, with 3 groups it means group 1 then a literal 2.
				while (end < repl.length() && repl.charAt(end) >= '0' && repl.charAt(end) <= '9'
						&& group * 10 + (repl.charAt(end) - '0') <= m.groupCount()) {
					group = group * 10 + (repl.charAt(end) - '0');
					end++;
				}
				String value = m.group(group);
				// A group that took no part in the match adds nothing.
				if (value != null) {
					result.append(value);
				}
				i = end;
			} else {
				result.append(c);
				i++;
			}
		}
		return result.toString();
	}
	
	private String clearDoubleBackSlash(String ere) {
		int index = 0;
		// The search restarts at the kept backslash, so any run of backslashes shrinks to one;
		// four become one.
		while(true) {
			index = ere.indexOf("\\\\", index);
			if (index == -1) {
				break;
			}
			ere = ere.substring(0, index) + ere.substring(index + 1);
		}	
		return ere;
	}
}
