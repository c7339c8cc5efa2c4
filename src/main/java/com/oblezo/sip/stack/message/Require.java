package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * Require header (RFC 3261): an option tag;
 * one instance per comma separated element.
 */
public class Require extends SipHeaderWithValue
{
    Require()
    {
        super("Require");
    }

    public Require( String option ) throws SipException
    {
        super("Require", option);
    }

    public static Require parse( ParseState ps ) throws SipException
    {
        Require h = new Require();
        return h.parseValue(ps) ? h : null;
    }

    /** Is the option in the list, ignoring case */
    public static boolean hasOption( Require[] headers, String option )
    {
        return hasValue(headers, option);
    }
}
