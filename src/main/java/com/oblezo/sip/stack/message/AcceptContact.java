package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * Accept-Contact header (RFC 3841): '*' with feature parameters;
 * one instance per comma separated element.
 */
public class AcceptContact extends SipHeaderWithValue
{
    AcceptContact()
    {
        super("Accept-Contact");
    }

    public static AcceptContact parse( ParseState ps ) throws SipException
    {
        AcceptContact h = new AcceptContact();
        return h.parseValue(ps) ? h : null;
    }
}
