package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * Reject-Contact header (RFC 3841): '*' with feature parameters;
 * one instance per comma separated element.
 */
public class RejectContact extends SipHeaderWithValue
{
    RejectContact()
    {
        super("Reject-Contact");
    }

    public static RejectContact parse( ParseState ps ) throws SipException
    {
        RejectContact h = new RejectContact();
        return h.parseValue(ps) ? h : null;
    }
}
