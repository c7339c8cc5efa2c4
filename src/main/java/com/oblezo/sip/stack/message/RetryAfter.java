/*
 * Holds a Retry-After header: a delta-seconds value, an optional comment in parentheses and ';'
 * parameters such as duration. Parsing reads the seconds up to the first '(' or ';', then the
 * comment up to the last ')', then hands the rest to the base class's parameter parser and locks
 * the header. generateBody writes the same three parts back in that order. Mutators call change()
 * before writing a field.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

public class RetryAfter extends SipHeaderWithParam
{
    private final static char[] DELIMITERS3 = { '(', ';' };
    /**
     * -1 means no value; parse rejects input whose seconds convert to -1.
     */
    long                        seconds     = -1L;
    String                      comment;

    public RetryAfter()
    {
        super("Retry-After");
    }

    public RetryAfter( long seconds )
    {
        super("Retry-After");
        this.seconds = seconds;
    }

    public RetryAfter( String value ) throws SipException
    {
        super("Retry-After");
        parse(this, new ParseState(value));
        // parse ends with lock(); clearing readOnly afterwards keeps a header built from a string
        // editable.
        readOnly = false;
    }

    public RetryAfter( long seconds, String comment )
    {
        this(seconds);
        this.comment = comment;
    }

    public static RetryAfter parse( ParseState ps ) throws SipException
    {
        return parse(new RetryAfter(), ps);
    }

    public static RetryAfter parse( RetryAfter h, ParseState ps )
                    throws SipException
    {
        ps.skipHeader("Retry-After");
        ps.skipSpaces();
    
        // The seconds token ends at the first '(' or ';'. For "120 (busy);duration=60" strRetry is
        // "120 ", which is trimmed before conversion.
        int ix = ps.indexFirstOf(DELIMITERS3);
    
        String strRetry;
        if (ix != -1)
            strRetry = ps.substring(ps.pos, ix);
        else
            strRetry = ps.substring(ps.pos);
    
        h.seconds = Expires.parseExpires(strRetry.trim());
        if (h.seconds == -1L)
            throw new SipException("Retry-After wrong 'delta seconds':"
                            + strRetry);
    
        if (ix != -1)
        {
            ps.pos = ix;
            if (ps.isChar('('))
            {
                // The comment runs to the last ')' in the text, so parentheses inside the comment
                // are kept. A ')' before the '(' counts as missing.
                ix = ps.lastIndexOf(')');
                if (ix == -1 || ix < ps.pos)
                    throw new SipException(
                                    "Retry-After: can't find end of comment ')':"
                                                    + ps.toDebugString());
    
                // Steps past '(' so the stored comment excludes both parentheses: "120 (busy)"
                // gives comment "busy".
                ps.pos++;
                h.comment = ps.substring(ps.pos, ix);
                ps.pos = ix + 1;
                ps.skipSpaces();
            }
    
            // Only reached when a '(' or ';' was found; quotes in parameter values are kept.
            h.parseParameters(ps, false);
        }
    
        h.lock();
        return h;
    }

    @Override
    public String generateBody()
    {
        StringBuilder sb = new StringBuilder();
        // seconds 120, comment "busy" and duration=60 produce "120 (busy);duration=60".
        sb.append(seconds);
        if (comment != null)
            sb.append(" (").append(comment).append(")");
    
        writeParameters(sb);
        return sb.toString();
    }

    @Override
    public boolean equals( Object o )
    {
        if (!(o instanceof RetryAfter))
            return false;
    
        final RetryAfter other = (RetryAfter) o;
        if (seconds != other.seconds)
            return false;
    
        // A duration on either side that is not a number makes the headers unequal instead of
        // propagating the exception.
        try
        {
            if (getDuration() != other.getDuration())
                return false;
        }
        catch (SipException e)
        {
            return false;
        }
    
        if (comment != null)
        {
            if (!comment.equals(other.comment))
                return false;
        }
        else
        {
            if (other.comment != null)
                return false;
        }
    
        return areParametersEquals(other);
    }

    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        // Mixes the parameter-map hash, the seconds truncated to int and the comment hash. Every
        // field compared in equals is either hashed or is a parameter, so equal headers hash
        // alike.
        result = 29 * result + (int) seconds;
        result = 29 * result + (comment != null ? comment.hashCode() : 0);
        return result;
    }

    public String getComment()
    {
        return comment;
    }

    public boolean hasComment()
    {
        return comment != null;
    }

    public void removeComment() throws SipException
    {
        change();
        comment = null;
    }

    public void setComment( String comment ) throws SipException
    {
        change();
        this.comment = comment;
    }

    public long getDuration() throws SipException
    {
        String value = getParameter("duration");
        // An absent duration parameter reads as -1; a non-numeric one throws.
        if (value == null)
            return -1;
    
        try
        {
            return Long.parseLong(value);
        }
        catch (NumberFormatException e)
        {
            throw new SipException(
                            "parameter duration should be number," + value);
        }
    }

    public boolean hasDuration()
    {
        return hasParameter("duration");
    }

    public void removeDuration() throws SipException
    {
        removeParameter("duration");
    }

    public void setDuration( long seconds ) throws SipException
    {
        // Stored as decimal text, so getDuration returns the same number.
        setParameter("duration", Long.toString(seconds));
    }

    public long getRetryAfter()
    {
        return seconds;
    }

    public void setRetryAfter( long seconds ) throws SipException
    {
        change();
        this.seconds = seconds;
    }
}
