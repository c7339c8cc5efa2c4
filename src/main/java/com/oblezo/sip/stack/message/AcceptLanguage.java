package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * Accept-Language header (RFC 3261): a language with its parameters;
 * one instance per comma separated element.
 */
public class AcceptLanguage extends SipHeaderWithValue
{
    AcceptLanguage()
    {
        super("Accept-Language");
    }

    public static AcceptLanguage parse( ParseState ps ) throws SipException
    {
        AcceptLanguage h = new AcceptLanguage();
        return h.parseValue(ps) ? h : null;
    }
}
