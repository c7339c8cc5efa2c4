/*
 * Parses a Privacy header with the shared value-and-parameters parser; parse() returns null when
 * no value is found.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/** Privacy header (RFC 3323): privacy values, ';' separated. */
public class Privacy extends SipHeaderWithValue
{
    Privacy()
    {
        super("Privacy");
    }

    public static Privacy parse( ParseState ps ) throws SipException
    {
        Privacy h = new Privacy();
        return h.parseValue(ps) ? h : null;
    }
}
