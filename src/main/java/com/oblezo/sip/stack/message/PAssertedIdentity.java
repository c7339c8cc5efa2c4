/*
 * Parses a P-Asserted-Identity header into an address header. The header name is skipped, an empty
 * value yields null, and otherwise the parsed name-addr is locked before it is returned.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/** P-Asserted-Identity header: name-addr with header parameters */
public class PAssertedIdentity extends SipAddress
{
    public PAssertedIdentity()
    {
        super("P-Asserted-Identity");
    }

    public static PAssertedIdentity parse( ParseState ps ) throws SipException
    {
        ps.skipHeader("P-Asserted-Identity");
        ps.skipSpaces();
        if (ps.isEOL())
            return null;
        PAssertedIdentity pAssertedIdentity = (PAssertedIdentity) parseAddress(new PAssertedIdentity(), ps);
        pAssertedIdentity.lock();
        return pAssertedIdentity;
    }
}
