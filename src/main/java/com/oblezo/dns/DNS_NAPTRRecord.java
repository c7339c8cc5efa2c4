package com.oblezo.dns;

import com.oblezo.mvutil.Regexp;

/**
 * DNS NAPTR record (RFC 3403).
 */
public class DNS_NAPTRRecord
{
	private final int order;
	private final int preference;
	private final String flags;
	private final String service;
	private final String regexp;
	private final String replacement;

	public DNS_NAPTRRecord( int order, int preference, String flags, String service, String regexp, String replacement )
	{
		this.order = order;
		this.preference = preference;
		this.flags = flags;
		this.service = service;
		this.regexp = regexp;
		this.replacement = replacement;
	}

	public int getOrder()
	{
		return order;
	}

	public int getPreference()
	{
		return preference;
	}

	public String getFlags()
	{
		return flags;
	}

	public String getService()
	{
		return service;
	}

	public String getReplacement()
	{
		return replacement;
	}

	/**
	 * Next lookup target: the result of the regexp applied to the matcher
	 * (the original query string) when the record has a regexp, else the replacement.
	 */
	public String getNextHop( String matcher )
	{
		if (regexp != null && regexp.length() > 0) {
			return new Regexp(regexp, matcher).getReplacement();
		}
		return replacement;
	}

	@Override
	public String toString()
	{
		return "NAPTR " + order + " " + preference + " \"" + flags + "\" \"" + service + "\" \""
				+ regexp + "\" " + replacement;
	}
}
