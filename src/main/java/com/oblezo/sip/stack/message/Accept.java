package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * Accept header (RFC 3261): a media range with its parameters;
 * one instance per comma separated element.
 */
public class Accept extends SipHeaderWithValue
{
    Accept()
    {
        super("Accept");
    }

    public static Accept parse( ParseState ps ) throws SipException
    {
        Accept h = new Accept();
        return h.parseValue(ps) ? h : null;
    }
}
