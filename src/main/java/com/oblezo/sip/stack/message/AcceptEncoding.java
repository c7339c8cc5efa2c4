package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * Accept-Encoding header (RFC 3261): a content coding with its parameters;
 * one instance per comma separated element.
 */
public class AcceptEncoding extends SipHeaderWithValue
{
    AcceptEncoding()
    {
        super("Accept-Encoding");
    }

    public static AcceptEncoding parse( ParseState ps ) throws SipException
    {
        AcceptEncoding h = new AcceptEncoding();
        return h.parseValue(ps) ? h : null;
    }
}
