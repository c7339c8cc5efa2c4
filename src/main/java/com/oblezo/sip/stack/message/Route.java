/*
 * Represents a Route header as a name-address plus parameters, built on SipAddress. Constructors
 * turn a null display name into an empty one. parse skips the header name and hands the rest to
 * parseAddress. Copying from a RecordRoute clones both the name-address and the parameter map, so
 * the two headers share no state.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

public class Route extends SipAddress
{
    public Route()
    {
        super("Route");
    }

    public Route( String value ) throws SipException
    {
        super("Route");
        parse(this, new ParseState(value));
    
        readOnly = false;
    
        // always keep a display name (possibly empty)
        if (nameAddress.getDisplayName() == null)
            nameAddress.setDisplayName("");
    }

    public Route( SipURL address ) throws SipException
    {
        super("Route");
        nameAddress = new NameAddress("", address);
    }

    public Route( String displayName, SipURL address ) throws SipException
    {
        super("Route");
        String s;
        s = (displayName == null) ? "" : displayName;
        nameAddress = new NameAddress(s, address);
    }

    /**
         * explicitly ensure that display name exists
         */
    public Route( NameAddress nameAddress )
    {
        super("Route");
        // A NameAddress that already has a display name is stored as given. Otherwise a new one is
        // built with "" and the same address, and the argument is left untouched.
        this.nameAddress = nameAddress.getDisplayName() != null ? nameAddress
                : new NameAddress("", nameAddress.getAddress());
    }

    public Route( RecordRoute recordRoute )
    {
        super("Route");
        this.nameAddress = (NameAddress) recordRoute.getNameAddress().clone();
        // Takes a copy of the parameters so later edits to either header do not affect the other.
        this.parameters = recordRoute.getParametersClone();
    }

    public static Route parse( ParseState ps ) throws SipException
    {
        return parse(new Route(), ps);
    }

    public static Route parse( Route route, ParseState ps )
                    throws SipException
    {
        ps.skipHeader("Route");
        Route route1 = (Route) parseAddress(route, ps);
        return route1;
    }

    @Override
    public boolean equals( Object o )
    {
        if (!(o instanceof Route))
            return false;
    
        final Route other = (Route) o;
        if (!nameAddress.equals(other.nameAddress))
            return false;
    
        return areParametersEquals(other);
    }

    @Override
    public int hashCode()
    {
        // Hashes only the name-address. Equal routes have equal name-addresses, so this agrees
        // with equals.
        return nameAddress != null ? nameAddress.hashCode() : 0;
    }

    @Override
    public Object clone()
    {
        Route route = (Route) super.clone();
        // super.clone already copies the parameter map; this adds a copy of the name-address.
        route.nameAddress = (NameAddress) nameAddress.clone();
        return route;
    }
}
