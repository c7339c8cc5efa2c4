/*
 * Holds one SRV record's priority, weight, port and target, fixed at construction and stored
 * exactly as passed, without range or null checks.
 */
package com.oblezo.dns;

/**
 * DNS SRV record (RFC 2782).
 */
public class DNS_SRVRecord
{
	private final int priority;
	private final int weight;
	/**
	 * Valid ports span 0 to 65535; nothing here enforces that.
	 */
	private final int port;
	private final String target;

	public DNS_SRVRecord( int priority, int weight, int port, String target )
	{
		this.priority = priority;
		this.weight = weight;
		this.port = port;
		this.target = target;
	}

	public int getPriority()
	{
		return priority;
	}

	public int getWeight()
	{
		return weight;
	}

	public int getPort()
	{
		return port;
	}

	public String getTarget()
	{
		return target;
	}
}
