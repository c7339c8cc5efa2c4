package com.oblezo.uri;

/** String parse state. */
public class UriParseState {
	/**
	 * Cursor over a fixed string. pos is public and moved directly by callers; length is fixed at
	 * construction.
	 */
	private String data;
	public int pos;
	public int length;

	static final char[] TOKEN_DELIMITERS = { ' ', '\t', ',', ';' };

	/**
	 * Constructs parse state for given string.
	 */
	public UriParseState(String data) {
		this.data = data;
		length = data.length();
		pos = 0;
	}

	public boolean isNotEOL() {
		return pos < length;
	}

	public boolean isEOL() {
		return pos >= length;
	}

	public int length() {
		return length;
	}

	public char curChar() {
		return data.charAt(pos);
	}

	public char charAt(int ix) {
		return data.charAt(ix);
	}

	/** Skips whitespace. */
	public void skipSpaces() {
		while (pos < length) {
			char c = data.charAt(pos);
			if (c != ' ' && c != '\t') {
				break;
			}
			pos++;
		}
	}

	/* Checks if contains given word form current position. */
	public boolean skipWord(String word) {
		boolean res = true;
		// The match counts only if it starts exactly at pos, and it is tested case-insensitively.
		int ix = indexOfIgnoreCase(word);
		if (ix == pos)
			pos += word.length();
		else
			res = false;
		return res;
	}

	/* Checks if contains given char form current position. */
	public boolean skipChar(char c) {
		if (pos >= length)
			return false;
		boolean res = true;
		if (data.charAt(pos) == c)
			pos++;
		else
			res = false;
		return res;
	}

	/**
	 * Matches a name, optional blanks, ':' and trailing blanks. On any failure pos is restored.
	 */
	public boolean skipHeader(String word) {
		int _pos = pos;
		int ix = indexOfIgnoreCase(word);
		// parse header name
		if (ix == pos) {
			pos += word.length();
			skipSpaces();
			if (pos < length && data.charAt(pos) == ':') {
				pos++;
				skipSpaces();
				return true;
			}
		}
		pos = _pos;
		return false;
	}
	public boolean skipHeader(String word0, String word1) {
		// The second name is tried only when the first fails, for example a long and a compact
		// header name.
		return skipHeader(word0) || skipHeader(word1);
	}

	/** Search char from current state. */
	public int indexOf(char c) {
		return indexOf(c, pos);
	}

	/** Search char from index. */
	public int indexOf(char c, int ix) {
		return data.indexOf(c, ix);
	}

	/** Seach reverse char from current state. */
	public int lastIndexOf(char c) {
		// This searches the whole string and ignores pos.
		return data.lastIndexOf(c);
	}

	/** Seach reverse char from index. */
	public int lastIndexOf(char c, int ix) {
		return data.lastIndexOf(c, ix);
	}

	/** Search string from current state ignoring letter case. */
	public int indexOfIgnoreCase(String s) {
		return indexOfIgnoreCase(s, pos);
	}

	/** Search string from index ignoring letter case. */
	public int indexOfIgnoreCase(String s, int ix) {
		boolean match = true;

		// s must be non-empty, or charAt(0) throws.
		char first_char = Character.toLowerCase(s.charAt(0));
		int l = s.length();

		for (int i = ix; i < length; i++) {
			if (Character.toLowerCase(data.charAt(i)) == first_char) {
				match = true;
				for (int j = 1; j < l; j++) {
					// A candidate that runs past the end means every later start is shorter still,
					// so there can be no match.
					if (i + j >= length)
						return -1;

					if (Character.toLowerCase(s.charAt(j)) != Character
							.toLowerCase(data.charAt(i + j))) {
						match = false;
						break;
					}
				}

				if (match)
					return i;

			}
		}

		return -1;
	}

	/** Search char of set first. */
	public int indexFirstOf(char[] set) {
		for (int i = pos; i < length; i++) {
			char c = data.charAt(i);
			for (int j = 0; j < set.length; j++) {
				if (c == set[j]) {
					return i;
				}
			}
		}

		return -1;

	}

	/** Check if current char is equals by given value. */
	public boolean isChar(char c) {
		if (pos >= length) {
			return false;
		}
		return (data.charAt(pos) == c);
	}

	/** Read token before one of the token delimiter is found. */
	public String readToken() {
		// pos is left on the delimiter, not past it; if pos already sits on one, the result is
		// empty.
		int ix = indexFirstOf(TOKEN_DELIMITERS);
		if (ix == -1) {
			String tmp = data.substring(pos);
			pos = length;
			return tmp;
		} else {
			String tmp = data.substring(pos, ix);
			pos = ix;
			return tmp;
		}
	}

	/**
	 * Read string from current position. String is returned without quotations.
	 */
	public String readString() {
		// pos must be below length. Without an opening quote, "" is returned and pos does not
		// move.
		if (data.charAt(pos) == '"') {
			int ix = pos + 1;
			int start = ix;
			while (true) {
				ix = data.indexOf('"', ix);
				if (ix == -1) {
					pos = length;
					return substring(start);
				}
				// The backslash stays in the result. For "a\"b" followed by a space, the method
				// returns a\"b and leaves pos on the space.
				if (data.charAt(ix - 1) == '\\') {
					ix++; // escaped quote, keep searching
					continue;
				} else {
					pos = ix + 1;
					return substring(start, ix);
				}
			}
		} else {
			return "";
		}
	}

	/** Returns the whole parsed string. */
	public String toString() {
		return data;
	}

	/** Debugging method . */
	public String toDebugString() {
		// "<@>" marks the current pos.
		return data.substring(0, pos) + "<@>" + data.substring(pos);
	}

	/** Extracts a substring from given position to the end. */
	public String substring(int start) {
		return data.substring(start);
	}

	/** Extracts a substring between positions. */
	public String substring(int start, int end) {
		return data.substring(start, end);
	}

}
