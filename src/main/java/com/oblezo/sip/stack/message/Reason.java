/*
 * Models the Reason header as a protocol value with cause and optional text parameters. It is
 * parsed by the shared value parser or built directly.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/** Reason header (RFC 3326): protocol;cause=N;text="...". */
public class Reason extends SipHeaderWithValue
{
    Reason()
    {
        super("Reason");
    }

    public Reason( int cause, String text )
    {
        // Fixes the protocol to "SIP", so Reason(480, "Busy") holds value SIP, cause "480" and
        // text "\"Busy\"".
        this("SIP", cause, text);
    }

    public Reason( String protocol, int cause, String text )
    {
        super("Reason");
        value = protocol;
        setParameterWithoutCheck("cause", Integer.toString(cause));
        // A null text leaves the text parameter out altogether.
        if (text != null)
            setParameterWithoutCheck("text", '"' + text + '"');
    }

    public static Reason parse( ParseState ps ) throws SipException
    {
        Reason h = new Reason();
        return h.parseValue(ps) ? h : null;
    }
}
