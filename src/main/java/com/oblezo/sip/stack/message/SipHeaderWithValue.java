package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

import java.util.Objects;

/**
 * Base class for headers whose body is one value followed by parameters:
 * "value;name=value...". The value is a token (Allow, Supported, Event, ...),
 * a media type (Content-Type, Accept) or a "&lt;uri&gt;" (Alert-Info,
 * Call-Info, Error-Info). One instance holds one element of a comma separated
 * list: parsing stops before a top-level ','.
 */
public class SipHeaderWithValue extends SipHeaderWithParam
{
    String value;

    protected SipHeaderWithValue( String name )
    {
        super(name);
    }

    /** Builds the header from its body, e.g. "terminated;reason=timeout" */
    protected SipHeaderWithValue( String name, String body ) throws SipException
    {
        super(name);
        parseValue(new ParseState(body));
        readOnly = false;
    }

    public String getValue()
    {
        return value;
    }

    /**
     * Parses one value and its parameters; returns false when there is no
     * value (end of the header or an empty list element).
     */
    protected boolean parseValue( ParseState ps ) throws SipException
    {
        ps.skipHeader(headerName);
        ps.skipSpaces();

        int ix;
        if (ps.isChar('<'))
        {
            ix = ps.indexOf('>');
            if (ix == -1)
                throw new SipException("Can't find close '>' :"
                                + ps.toDebugString());
            ix++;
        }
        else
        {
            ix = ps.indexFirstOf(DELIMITERS);
            if (ix == -1)
                ix = ps.length();
        }
        if (ix == ps.pos)
            return false;

        value = ps.substring(ps.pos, ix);
        ps.pos = ix;
        parseParameters(ps, false);
        lock();
        return true;
    }

    /** Is one of the headers' values equal to the given one, ignoring case */
    static boolean hasValue( SipHeaderWithValue[] headers, String value )
    {
        for (int i = 0; i < headers.length; i++)
            if (headers[i].value.equalsIgnoreCase(value))
                return true;
        return false;
    }

    @Override
    public String generateBody()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(value);
        writeParameters(sb);
        return sb.toString();
    }

    @Override
    public boolean equals( Object o )
    {
        if (o == null || o.getClass() != getClass())
            return false;

        SipHeaderWithValue other = (SipHeaderWithValue) o;
        return Objects.equals(value, other.value) && areParametersEquals(other);
    }

    @Override
    public int hashCode()
    {
        return super.hashCode() * 29 + (value != null ? value.hashCode() : 0);
    }
}
