/*
 * Parses a Referred-By header, accepting the compact name "b" as well, into a locked address
 * header; an empty value after the name gives null.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/** Referred-By header: name-addr with header parameters */
public class ReferredBy extends SipAddress
{
    public ReferredBy()
    {
        super("Referred-By");
    }

    public static ReferredBy parse( ParseState ps ) throws SipException
    {
        ps.skipHeader("Referred-By", "b");
        ps.skipSpaces();
        if (ps.isEOL())
            return null;
        ReferredBy referredBy = (ReferredBy) parseAddress(new ReferredBy(), ps);
        referredBy.lock();
        return referredBy;
    }
}
