/*
 * Holds a Date header as a java.util.Date. Parsing and formatting both use the inherited
 * dateFormat. parse takes the rest of the line after the header name, trims it and turns any
 * failure into a SipException.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

import java.util.Date;

public class SipDate extends SipHeader
{
    Date date;

    public SipDate()
    {
        super("Date");
    }

    public SipDate( String value ) throws SipException
    {
        super("Date");
        parse(this, new ParseState(value));
        readOnly = false;
    }

    public SipDate( Date date )
    {
        super("Date");
        this.date = date;
    }

    public static SipDate parse( String value ) throws SipException
    {
        return parse(new ParseState(value));
    }

    public static SipDate parse( ParseState ps ) throws SipException
    {
        return parse(new SipDate(), ps);
    }

    public static SipDate parse( SipDate h, ParseState ps )
                    throws SipException
    {
        ps.skipHeader("Date");
        ps.skipSpaces();
        try
        {
            // The whole remainder of the input is taken as the date text.
            h.date = dateFormat.parse(ps.substring(ps.pos).trim());
        }
        catch (Throwable e)
        {
            throw new SipException("wrong data:" + ps.toDebugString());
        }
    
        h.lock();
        return h;
    }

    @Override
    public String generateBody()
    {
        return dateFormat.format(date);
    }

    @Override
    public boolean equals( Object o )
    {
        if (!(o instanceof SipDate))
            return false;
    
        final SipDate other = (SipDate) o;
        // Compares only the date, which is also the only field hashCode uses.
        return date.equals(other.date);
    }

    @Override
    public int hashCode()
    {
        return date != null ? date.hashCode() : 0;
    }

    public Date getDate()
    {
        return (date);
    }

    public void setDate( Date date ) throws SipException
    {
        change();
        this.date = date;
    }

    public void setDate( String value ) throws SipException
    {
        // If the parse below throws, date keeps its previous value.
        change();
        try
        {
            this.date = dateFormat.parse(value);
        }
        catch (Throwable e)
        {
            throw new SipException("wrong date:" + value);
        }
    }
}
