/*
 * Parses a P-Preferred-Identity header value into a locked address header, by the same steps as
 * the other address headers.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/** P-Preferred-Identity header: name-addr with header parameters */
public class PPreferredIdentity extends SipAddress
{
    public PPreferredIdentity()
    {
        super("P-Preferred-Identity");
    }

    public static PPreferredIdentity parse( ParseState ps ) throws SipException
    {
        ps.skipHeader("P-Preferred-Identity");
        ps.skipSpaces();
        // An empty value after the name gives null rather than an exception, so callers must check
        // for it.
        if (ps.isEOL())
            return null;
        PPreferredIdentity pPreferredIdentity = (PPreferredIdentity) parseAddress(new PPreferredIdentity(), ps);
        pPreferredIdentity.lock();
        return pPreferredIdentity;
    }
}
