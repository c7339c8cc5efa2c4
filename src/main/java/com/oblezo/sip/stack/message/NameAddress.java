/*
 * Parses, prints and compares a SIP address, either as a name-addr in angle brackets with an
 * optional display name or as a bare addr-spec. parse reads from a shared ParseState and leaves
 * pos just past what it consumed, so the enclosing header can go on with parameters or a comma.
 * After lock, setDisplayName fails through change(). clone returns an unlocked deep copy. getBody
 * always prints the bracketed form.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * name-addr / addr-spec of From, To, Contact, Route ... headers:
 * <code>[display-name] &lt;SipURL&gt;</code> or a bare URL.
 */
public class NameAddress implements Cloneable
{
    /**
     * Characters that end a bare addr-spec; whatever follows them belongs to the header, not to
     * the URL.
     */
    private static final char[] ADDR_SPEC_END = new char[] {';', ',', ' ', '\t'};
    /**
     * The scan for '<' stops at the first parameter or element separator, so a '<' in a later
     * element is not taken as this one's.
     */
    private static final char[] DISPLAY_NAME_END = new char[] {'<', ';', ','};

    String displayName;
    SipURL address;
    boolean readOnly;

    //public constructor---------------------------------------
    public NameAddress( SipURL address )
    {
        this.address = address;
    }

    public NameAddress( String displayName, SipURL address )
    {
        this.displayName = displayName;
        this.address = address;
    }

    /**
     * Keeps only the display name and the URL from the parse, so the new instance starts unlocked.
     */
    public NameAddress( String address ) throws SipException
    {
        NameAddress na = parse(address);
        this.displayName = na.displayName;
        this.address = na.address;
    }

    //access methods-------------------------------------------
    public String getDisplayName()
    {
        return displayName;
    }

    public void setDisplayName( String displayName ) throws SipException
    {
        change();
        this.displayName = displayName;
    }

    public SipURL getAddress()
    {
        return address;
    }

    public void lock()
    {
        readOnly = true;
    }

    /** Returns true if it was locked. */
    public boolean unlock()
    {
        // Returning the previous state lets a caller unlock, edit, and then lock again only if the
        // address had been locked before.
        boolean wasLocked = readOnly;
        readOnly = false;
        return wasLocked;
    }

    void change() throws SipException
    {
        if (readOnly)
            throw new SipException("This address is read only");
    }

    /** Always in the &lt;&gt; form; a display name is quoted unless it already is. */
    public String getBody()
    {
        StringBuilder sb = new StringBuilder();
        if (displayName != null && displayName.length() > 0)
        {
            // A name that starts with a quote is treated as already quoted. Bob becomes "Bob"
            // <sip:b@h>, while "Bob" is kept as it is.
            if (displayName.charAt(0) == '"')
                sb.append(displayName);
            else
                sb.append('"').append(displayName).append('"');
            sb.append(' ');
        }
        sb.append('<').append(address).append('>');
        return sb.toString();
    }

    public String toString()
    {
        return getBody();
    }

    public boolean equals( Object o )
    {
        if (!(o instanceof NameAddress))
            return false;

        NameAddress other = (NameAddress) o;
        // A null display name and an empty one compare equal; the hash ignores the name
        // altogether.
        String d1 = displayName != null ? displayName : "";
        String d2 = other.displayName != null ? other.displayName : "";
        if (!d1.equals(d2))
            return false;

        return address != null ? address.equals(other.address) : other.address == null;
    }

    public int hashCode()
    {
        return address != null ? address.hashCode() : 0;
    }

    public Object clone()
    {
        try
        {
            NameAddress na = (NameAddress) super.clone();
            if (address != null)
                na.address = (SipURL) address.clone();
            // The copy starts unlocked even when this address is locked. The display name string
            // is shared, which is harmless since strings are immutable.
            na.readOnly = false;
            return na;
        }
        catch (CloneNotSupportedException e)
        {
            throw new InternalError();
        }
    }

    //parse methods--------------------------------------------
    public static NameAddress parse( String s ) throws SipException
    {
        return parse(new ParseState(s));
    }

    /**
     * Parses name-addr or addr-spec. An addr-spec ends before ';' or ',' (its
     * parameters belong to the header); a name-addr ends after '&gt;'.
     */
    public static NameAddress parse( ParseState ps ) throws SipException
    {
        ps.skipSpaces();
        if (ps.isEOL())
            throw new SipException("No address: " + ps.toDebugString());

        // The URL is filled in below by one of the two branches.
        NameAddress na = new NameAddress((SipURL) null);
        int ixLess;
        if (ps.isChar('"'))
        {
            // A quoted display name is read as one string token, so it may contain '<' or ','. The
            // '<' must then follow, and ixLess records the position where it sits.
            na.displayName = ps.readString();
            ps.skipSpaces();
            if (!ps.isChar('<'))
                throw new SipException("Expected '<' after display name: "
                                + ps.toDebugString());
            ixLess = ps.pos;
        }
        else
        {
            // For an unquoted start, the first of '<', ';' or ',' decides the form. In "Bob
            // <sip:b@h>" it is '<' at 4, and the display name is "Bob". In "sip:b@h;tag=1" it is
            // ';', so ixLess becomes -1 and the addr-spec branch runs.
            ixLess = ps.indexFirstOf(DISPLAY_NAME_END);
            if (ixLess != -1 && ps.charAt(ixLess) != '<')
                ixLess = -1;
            // When '<' is right at pos there is no display name, and it stays null.
            if (ixLess > ps.pos)
                na.displayName = ps.substring(ps.pos, ixLess).trim();
        }

        if (ixLess == -1) // addr-spec
        {
            // In "sip:b@h;tag=1" the end is the ';' at 7, so the URL is "sip:b@h" and pos stops on
            // ';' for the header to read its parameters. A space or tab also ends the URL.
            int ixEnd = ps.indexFirstOf(ADDR_SPEC_END);
            if (ixEnd == -1)
                ixEnd = ps.length();
            na.address = new SipURL(ps.substring(ps.pos, ixEnd));
            ps.pos = ixEnd;
        }
        else
        {
            // Searches for '>' from the '<' onwards. The URL is the text between the two brackets,
            // and pos moves past '>', which leaves a following ";tag=1" to the header.
            int ixGreater = ps.indexOf('>', ixLess);
            if (ixGreater == -1)
                throw new SipException("Can't find '>': " + ps.toDebugString());
            na.address = new SipURL(ps.substring(ixLess + 1, ixGreater));
            ps.pos = ixGreater + 1;
        }
        return na;
    }
}
