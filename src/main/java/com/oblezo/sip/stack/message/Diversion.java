/*
 * Models a Diversion header as an address with parameters, usually a reason. It is either built
 * from a URL and a reason or parsed from text. Parsing returns null on a blank remainder and locks
 * the result. Equality needs the same address and parameters, while the hash covers only the
 * address.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * Diversion header (RFC 5806): <code>&lt;uri&gt;;reason=...</code>
 */
public class Diversion extends SipAddress
{
    public Diversion()
    {
        super("Diversion");
    }

    public Diversion( SipURL address, String reason )
    {
        super("Diversion");
        nameAddress = new NameAddress(address);
        // Stores the reason directly, bypassing the checks of setParameter.
        setParameterWithoutCheck("reason", reason);
    }

    public static Diversion parse( ParseState ps ) throws SipException
    {
        ps.skipHeader("Diversion");
        ps.skipSpaces();
        if (ps.isEOL())
            return null;
        Diversion diversion = (Diversion) parseAddress(new Diversion(), ps);
        diversion.lock();
        return diversion;
    }

    @Override
    public boolean equals( Object o )
    {
        if (!(o instanceof Diversion))
            return false;

        final Diversion other = (Diversion) o;
        if (!nameAddress.equals(other.nameAddress))
            return false;

        return areParametersEquals(other);
    }

    @Override
    public int hashCode()
    {
        // Hashing only the address stays consistent with equals, because equal headers always
        // share an address.
        return nameAddress != null ? nameAddress.hashCode() : 0;
    }

    @Override
    public Object clone()
    {
        Diversion diversion = (Diversion) super.clone();
        // Deep-copies the address so the clone's address is unlocked and independent.
        diversion.nameAddress = (NameAddress) nameAddress.clone();
        return diversion;
    }
}
