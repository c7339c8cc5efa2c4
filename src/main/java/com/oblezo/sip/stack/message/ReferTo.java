/*
 * Parses a Refer-To header, also accepted under its compact name "r", into a locked address
 * header, or null when the value is empty.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/** Refer-To header: name-addr with header parameters */
public class ReferTo extends SipAddress
{
    public ReferTo()
    {
        super("Refer-To");
    }

    public static ReferTo parse( ParseState ps ) throws SipException
    {
        ps.skipHeader("Refer-To", "r");
        ps.skipSpaces();
        if (ps.isEOL())
            return null;
        ReferTo referTo = (ReferTo) parseAddress(new ReferTo(), ps);
        referTo.lock();
        return referTo;
    }
}
