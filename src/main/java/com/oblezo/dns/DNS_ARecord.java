package com.oblezo.dns;

/**
 * DNS A record: an IPv4 address in dotted form.
 */
public class DNS_ARecord
{
	private final String address;

	public DNS_ARecord( String address )
	{
		this.address = address;
	}

	public String getAddress()
	{
		return address;
	}
}
