/*
 * Parses the Min-SE header as a value with parameters and additionally checks that the value is a
 * decimal long. getMinSE converts that text again on every call.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/** Min-SE header (RFC 4028): delta-seconds;params. */
public class MinSE extends SipHeaderWithValue
{
    MinSE()
    {
        super("Min-SE");
    }

    public MinSE( long seconds )
    {
        super("Min-SE");
        value = Long.toString(seconds);
    }

    @Override
    protected boolean parseValue( ParseState ps ) throws SipException
    {
        if (!super.parseValue(ps))
            return false;
        try
        {
            // Parsed only for validation; value keeps the text. "90" passes, while "90s" throws
            // SipException.
            Long.parseLong(value);
        }
        catch (NumberFormatException e)
        {
            throw new SipException("Wrong Min-SE body: " + ps.toDebugString());
        }
        return true;
    }

    public long getMinSE()
    {
        // Safe to convert again for parsed headers because parseValue already checked the text.
        return Long.parseLong(value);
    }

    public static MinSE parse( ParseState ps ) throws SipException
    {
        MinSE h = new MinSE();
        return h.parseValue(ps) ? h : null;
    }
}
