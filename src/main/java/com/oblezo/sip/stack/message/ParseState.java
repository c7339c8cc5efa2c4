package com.oblezo.sip.stack.message;

import com.oblezo.uri.UriParseState;

/** Parse state of a SIP header value (same scanner as the URI one). */
public class ParseState extends UriParseState
{
    public ParseState( String data )
    {
        super(data);
    }
}
