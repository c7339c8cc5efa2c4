/*
 * Base for headers whose body is a name-address followed by ';' parameters. parseAddress fills
 * nameAddress first, then the parameters. generateBody writes both back. lock extends to the
 * name-address.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

import java.util.HashMap;
import java.util.Map;

/**
 * Base class for classes for storing "From","To","Contact" SIP header.
 * 
 */
public class SipAddress extends SipHeaderWithParam
{
    protected NameAddress nameAddress;

    public SipAddress( String headerName )
    {
        super(headerName);
    }

    public SipAddress( String headerName, NameAddress nameAddress )
    {
        this(headerName, nameAddress, new HashMap<String, String>());
    }

    public SipAddress( String headerName, NameAddress nameAddress,
                    Map<String, String> parameters )
    {
        super(headerName);
        this.nameAddress = nameAddress;
        // The given map is stored as is, not copied.
        this.parameters = parameters;
    }

    public NameAddress getNameAddress()
    {
        return nameAddress;
    }

    public void setNameAddress( NameAddress nameAddress ) throws SipException
    {
        change();
        this.nameAddress = nameAddress;
    }

    public void setName( String name )
    {
        setHeaderName(name);
    }

    // //////////////////////////////////////////////////////////////////////
    // Generic parse-methods for From,To,Contacts
    // //////////////////////////////////////////////////////////////////////

    public static SipAddress parse( String address ) throws SipException
    {
        ParseState ps = new ParseState(address);
        // Builds a header with an empty name.
        return parseAddress(new SipAddress(""), ps);
    }

    /** Parse string as From/To/Route/RecordRoute */
    protected static SipAddress parseAddress( SipAddress sa, ParseState ps )
                    throws SipException
    {
        // No header name is skipped here; callers such as Route.parse skip it first.
        sa.nameAddress = NameAddress.parse(ps);
        sa.parseParameters(ps, false);
        return sa;
    }

    @Override
    public String generateBody()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(nameAddress.getBody());
        writeParameters(sb);
        // The trim drops any whitespace the name-address body leaves at either end.
        return sb.toString().trim();
    }

    @Override
    public void lock()
    {
        super.lock();
        // nameAddress is null after the one-argument constructor, hence the check.
        if (nameAddress != null)
            nameAddress.lock();
    }

}
