/*
 * Parses a Content-Disposition header with the shared value-and-parameters parsing; parse returns
 * null when parseValue reports nothing to read.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/** Content-Disposition header (RFC 3261): a disposition type with parameters. */
public class ContentDisposition extends SipHeaderWithValue
{
    ContentDisposition()
    {
        super("Content-Disposition");
    }

    public static ContentDisposition parse( ParseState ps ) throws SipException
    {
        ContentDisposition h = new ContentDisposition();
        return h.parseValue(ps) ? h : null;
    }
}
