package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * Call-Info header (RFC 3261): &lt;uri&gt; with parameters;
 * one instance per comma separated element.
 */
public class CallInfo extends SipHeaderWithValue
{
    CallInfo()
    {
        super("Call-Info");
    }

    public static CallInfo parse( ParseState ps ) throws SipException
    {
        CallInfo h = new CallInfo();
        return h.parseValue(ps) ? h : null;
    }
}
