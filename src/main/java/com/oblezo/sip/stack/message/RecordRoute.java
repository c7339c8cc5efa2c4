/*
 * Models a Record-Route header. parse() returns a locked address header, or null for an empty
 * value. Equality, hashing and cloning go by the name-address, with parameters also counted in
 * equals.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

public class RecordRoute extends SipAddress
{
    public RecordRoute()
    {
        super("Record-Route");
    }

    public static RecordRoute parse( ParseState ps ) throws SipException
    {
        ps.skipHeader("Record-Route");
        ps.skipSpaces();
        if (ps.isEOL())
            return null;
        RecordRoute recordRoute = (RecordRoute) parseAddress(new RecordRoute(), ps);
        recordRoute.lock();
        return recordRoute;
    }

    @Override
    public boolean equals( Object o )
    {
        if (!(o instanceof RecordRoute))
            return false;
    
        final RecordRoute other = (RecordRoute) o;
        // Addresses are compared first; parameters only matter once these match.
        if (!nameAddress.equals(other.nameAddress))
            return false;
    
        return areParametersEquals(other);
    }

    @Override
    public int hashCode()
    {
        // Parameters are left out of the hash, which equals allows, since equal headers always
        // have equal addresses.
        return nameAddress != null ? nameAddress.hashCode() : 0;
    }

    @Override
    public Object clone()
    {
        RecordRoute recordRoute = (RecordRoute) super.clone();
        // The name-address is cloned too, rather than kept as the reference taken over by
        // super.clone().
        recordRoute.nameAddress = (NameAddress) nameAddress.clone();
        return recordRoute;
    }
}
