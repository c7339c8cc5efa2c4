/*
 * Maps the UDP, TCP and TLS transports to the integer codes 1, 2 and 3, and converts those codes
 * back.
 */
package com.oblezo.mvutil.enums;

public enum TransportType
{
	UDP(1),
	TCP(2),
	TLS(3);
	
	private final int	intValue;
	
	private TransportType(int tt)
	{
		this.intValue = tt;
	}
	
	public static TransportType fromInt(int val)
	{
		// Stays null unless val is 1, 2 or 3, so fromInt(0) returns null.
		TransportType tt = null;
		
		switch( val )
		{
			case 1:
				tt = TransportType.UDP;
				break;
				
			case 2:
				tt = TransportType.TCP;
				break;
				
			case 3:
				tt = TransportType.TLS;
				break;
		}
		
		return tt;
	}
	
	public int getIntValue()
	{
		return this.intValue;
	}
}
