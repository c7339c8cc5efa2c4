package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * Supported header (RFC 3261): an option tag;
 * one instance per comma separated element.
 */
public class Supported extends SipHeaderWithValue
{
    Supported()
    {
        super("Supported");
    }

    public Supported( String option ) throws SipException
    {
        super("Supported", option);
    }

    public static Supported parse( ParseState ps ) throws SipException
    {
        Supported h = new Supported();
        return h.parseValue(ps) ? h : null;
    }

    /** Is the option in the list, ignoring case */
    public static boolean hasOption( Supported[] headers, String option )
    {
        return hasValue(headers, option);
    }
}
