/*
 * Parses Content-Type as a value with parameters and then checks that the value has the
 * type/subtype shape. Both getters split the value at its first '/'.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/** Content-Type header (RFC 3261): type/subtype;params, e.g. "application/sdp". */
public class ContentType extends SipHeaderWithValue
{
    ContentType()
    {
        super("Content-Type");
    }

    public ContentType( String value ) throws SipException
    {
        super("Content-Type", value);
    }

    @Override
    protected boolean parseValue( ParseState ps ) throws SipException
    {
        if (!super.parseValue(ps))
            return false;
        int ix = value.indexOf('/');
        // Rejects a missing slash, a leading slash and a trailing slash. "application/" and "/sdp"
        // fail, while "application/sdp" passes with the slash at 11.
        if (ix <= 0 || ix == value.length() - 1)
            throw new SipException("Content-Type is not type/subtype: "
                            + ps.toDebugString());
        return true;
    }

    /** Media type, e.g. "application" */
    public String getContentType()
    {
        return value.substring(0, value.indexOf('/'));
    }

    /** Media subtype, e.g. "sdp" */
    public String getContentSubType()
    {
        // Everything after the first '/' is the subtype, so for "application/sdp" this returns
        // "sdp".
        return value.substring(value.indexOf('/') + 1);
    }

    public static ContentType parse( ParseState ps ) throws SipException
    {
        ContentType h = new ContentType();
        return h.parseValue(ps) ? h : null;
    }
}
