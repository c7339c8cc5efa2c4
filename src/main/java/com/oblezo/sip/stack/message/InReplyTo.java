package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * In-Reply-To header (RFC 3261): a Call-ID;
 * one instance per comma separated element.
 */
public class InReplyTo extends SipHeaderWithValue
{
    InReplyTo()
    {
        super("In-Reply-To");
    }

    public static InReplyTo parse( ParseState ps ) throws SipException
    {
        InReplyTo h = new InReplyTo();
        return h.parseValue(ps) ? h : null;
    }
}
