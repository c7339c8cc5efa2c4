package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * Request-Disposition header (RFC 3841): a directive;
 * one instance per comma separated element.
 */
public class RequestDisposition extends SipHeaderWithValue
{
    RequestDisposition()
    {
        super("Request-Disposition");
    }

    public static RequestDisposition parse( ParseState ps ) throws SipException
    {
        RequestDisposition h = new RequestDisposition();
        return h.parseValue(ps) ? h : null;
    }
}
