package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * Error-Info header (RFC 3261): &lt;uri&gt; with parameters;
 * one instance per comma separated element.
 */
public class ErrorInfo extends SipHeaderWithValue
{
    ErrorInfo()
    {
        super("Error-Info");
    }

    public static ErrorInfo parse( ParseState ps ) throws SipException
    {
        ErrorInfo h = new ErrorInfo();
        return h.parseValue(ps) ? h : null;
    }
}
