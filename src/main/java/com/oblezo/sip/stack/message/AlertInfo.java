package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * Alert-Info header (RFC 3261): &lt;uri&gt; with parameters;
 * one instance per comma separated element.
 */
public class AlertInfo extends SipHeaderWithValue
{
    AlertInfo()
    {
        super("Alert-Info");
    }

    public static AlertInfo parse( ParseState ps ) throws SipException
    {
        AlertInfo h = new AlertInfo();
        return h.parseValue(ps) ? h : null;
    }
}
