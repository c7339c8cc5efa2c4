/*
 * Parses a Replaces header with the shared value-and-parameters parser, returning null when no
 * value follows the header name.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/** Replaces header (RFC 3891): call-id;to-tag=..;from-tag=.. */
public class Replaces extends SipHeaderWithValue
{
    Replaces()
    {
        super("Replaces");
    }

    public static Replaces parse( ParseState ps ) throws SipException
    {
        Replaces h = new Replaces();
        return h.parseValue(ps) ? h : null;
    }
}
