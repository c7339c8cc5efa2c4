/*
 * Holds a Session-Expires header: a seconds value plus parameters, chiefly refresher=uas or uac.
 * The numeric constructors set the fields and lock at once. The string constructor parses and then
 * clears readOnly. parse accepts the full or the compact "x" header name, reads the number up to
 * the first ';', then reads the parameters. The refresher helpers map a boolean to "uas" or "uac".
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * 
 * Session-Expires SIP header for a SIP Session Timer, as proposed in RFC 4028.
 * 
 */
public class SessionExpires extends SipHeaderWithParam
{

    /**
     * -1 until a value is set or parsed.
     */
    long seconds = -1L;

    public SessionExpires()
    {
        super("Session-Expires");
    }

    public SessionExpires( long seconds )
    {
        super("Session-Expires");
        this.seconds = seconds;
        // Locked at once, the same state a parsed header ends in.
        lock();
    }

    public SessionExpires( long seconds, Boolean uas )
    {
        super("Session-Expires");
        this.seconds = seconds;
        // A null uas adds no refresher parameter, so (1800, null) generates "1800".
        if (uas != null)
            setParameterWithoutCheck("refresher", uas ? "uas" : "uac");
        lock();
    }

    public SessionExpires( long seconds, boolean uas )
    {
        super("Session-Expires");
        this.seconds = seconds;
        setParameterWithoutCheck("refresher", uas ? "uas" : "uac");
        lock();
    }

    public SessionExpires( String value ) throws SipException
    {
        super("Session-Expires");
        parse(this, new ParseState(value));
        readOnly = false;
    }

    @Override
    public boolean equals( Object o )
    {
        if (!(o instanceof SessionExpires))
            return false;
    
        final SessionExpires other = (SessionExpires) o;
        if (seconds != other.seconds)
            return false;
    
        return areParametersEquals(other);
    }

    @Override
    public int hashCode()
    {
        // Parameter-map hash combined with the seconds truncated to int, the same fields that
        // equals compares.
        int result = super.hashCode();
        result = 29 * result + (int) seconds;
        return result;
    }

    public void setSessionExpires( long seconds ) throws SipException
    {
        change();
        this.seconds = seconds;
    }

    public long getSessionExpires()
    {
        return seconds;
    }

    public static SessionExpires parse( SipHeader header ) throws SipException
    {
        return parse(new ParseState(header.getBody()));
    }

    public static SessionExpires parse( String str ) throws SipException
    {
        return parse(new ParseState(str));
    }

    public static SessionExpires parse( ParseState ps ) throws SipException
    {
        return parse(new SessionExpires(), ps);
    }

    public static SessionExpires parse( SessionExpires se, ParseState ps )
                    throws SipException
    {
        // "x" is the compact form of the header name.
        ps.skipHeader("Session-Expires", "x");
        ps.skipSpaces();
    
        int ixSemicolon = ps.indexOf(';');
    
        String value;
        if (ixSemicolon != -1)
        {
            value = ps.substring(ps.pos, ixSemicolon);
            // pos is left on the ';' so parseParameters sees it. Without a ';', pos moves to the
            // end and no parameters are read.
            ps.pos = ixSemicolon;
        }
        else
        {
            value = ps.substring(ps.pos);
            ps.pos = ps.length;
        }
    
        try
        {
            // "1800;refresher=uac" gives value "1800". Any failure here, including a non-numeric
            // value, becomes a SipException.
            se.seconds = Long.parseLong(value.trim());
        }
        catch (Throwable e)
        {
            throw new SipException("Wrong Session-Expires body: "
                            + ps.toDebugString());
        }
        se.parseParameters(ps, false);
        se.lock();
        return se;
    }

    /**
         * "refresher" parameter proposed in RFC4028
         */
    public boolean isRefresherUAS()
    {
        // Case-insensitive. An absent refresher also returns false, so use hasRefresher to tell
        // "uac" from none.
        return "uas".equalsIgnoreCase(getParameter("refresher"));
    }

    /**
         * "refresher" parameter proposed in RFC4028
         */
    public void setRefresher( boolean uas ) throws SipException
    {
        setParameter("refresher", uas ? "uas" : "uac");
    }

    /**
         * "refresher" parameter proposed in RFC4028
         */
    public void removeRefresher() throws SipException
    {
        removeParameter("refresher");
    }

    /**
         * "refresher" parameter proposed in RFC4028
         */
    public boolean hasRefresher()
    {
        return hasParameter("refresher");
    }

    @Override
    public String generateBody()
    {
        StringBuilder sb = new StringBuilder();
        // seconds 1800 with refresher uac produce "1800;refresher=uac".
        sb.append(seconds);
        writeParameters(sb);
        return sb.toString();
    }
}
