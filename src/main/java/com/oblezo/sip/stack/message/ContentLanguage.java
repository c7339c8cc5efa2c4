package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * Content-Language header (RFC 3261): a language tag;
 * one instance per comma separated element.
 */
public class ContentLanguage extends SipHeaderWithValue
{
    ContentLanguage()
    {
        super("Content-Language");
    }

    public static ContentLanguage parse( ParseState ps ) throws SipException
    {
        ContentLanguage h = new ContentLanguage();
        return h.parseValue(ps) ? h : null;
    }
}
