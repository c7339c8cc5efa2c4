package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * Allow-Events header (RFC 3265): an event package;
 * one instance per comma separated element.
 */
public class AllowEvents extends SipHeaderWithValue
{
    AllowEvents()
    {
        super("Allow-Events");
    }

    public static AllowEvents parse( ParseState ps ) throws SipException
    {
        AllowEvents h = new AllowEvents();
        return h.parseValue(ps) ? h : null;
    }
}
