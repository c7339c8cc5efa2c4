package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * Content-Encoding header (RFC 3261): a content coding;
 * one instance per comma separated element.
 */
public class ContentEncoding extends SipHeaderWithValue
{
    ContentEncoding()
    {
        super("Content-Encoding");
    }

    public static ContentEncoding parse( ParseState ps ) throws SipException
    {
        ContentEncoding h = new ContentEncoding();
        return h.parseValue(ps) ? h : null;
    }
}
