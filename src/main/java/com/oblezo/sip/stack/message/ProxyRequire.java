package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * Proxy-Require header (RFC 3261): an option tag;
 * one instance per comma separated element.
 */
public class ProxyRequire extends SipHeaderWithValue
{
    ProxyRequire()
    {
        super("Proxy-Require");
    }

    public static ProxyRequire parse( ParseState ps ) throws SipException
    {
        ProxyRequire h = new ProxyRequire();
        return h.parseValue(ps) ? h : null;
    }
}
