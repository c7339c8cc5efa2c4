package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * Allow header (RFC 3261): a method the UA supports;
 * one instance per comma separated element.
 */
public class Allow extends SipHeaderWithValue
{
    Allow()
    {
        super("Allow");
    }

    public Allow( String method ) throws SipException
    {
        super("Allow", method);
    }

    public static Allow parse( ParseState ps ) throws SipException
    {
        Allow h = new Allow();
        return h.parseValue(ps) ? h : null;
    }

    /** Is the method in the list, ignoring case */
    public static boolean hasMethod( Allow[] headers, String method )
    {
        return hasValue(headers, method);
    }
}
