/*
 * Models one History-Info entry: an address plus an index parameter such as "1.1.2". A Reason can
 * be stored as an escaped header inside that address's URI. setReason URL-encodes the reason text
 * and sets it on the URI. parse reads one entry, returns null on a blank remainder and locks the
 * result. Equality needs the same address and parameters, while the hash uses only the address.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;
import com.oblezo.uri.UriException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * History-Info header (RFC 4244): <code>&lt;uri[?Reason=...]&gt;;index=1.1</code>
 */
public class HistoryInfo extends SipAddress
{
    public HistoryInfo()
    {
        super("History-Info");
    }

    /** hi-index, e.g. "1.1.2" */
    public String getIndex()
    {
        return getParameter("index");
    }

    public void setIndex( String index ) throws SipException
    {
        setParameter("index", index);
    }

    /** The Reason is carried escaped as a header of the hi-targeted-to-uri */
    public void setReason( Reason reason ) throws SipException
    {
        // Checks that the header may change before the URI is touched.
        change();
        try
        {
            // URLEncoder uses form encoding, where a space becomes '+', so each '+' is turned into
            // "%20". A literal '+' was already encoded as "%2B" and is unaffected. For example
            // "SIP;cause=302" becomes "SIP%3Bcause%3D302".
            nameAddress.getAddress().setHeader("Reason",
                            URLEncoder.encode(reason.getBody(), "UTF-8").replace("+", "%20"));
        }
        catch (UriException e)
        {
            throw new SipException(e.getMessage(), e);
        }
        catch (UnsupportedEncodingException e)
        {
            // UTF-8 is a charset every Java platform must support, so this branch only satisfies
            // the checked exception.
            throw new SipException(e.getMessage(), e);
        }
    }

    public static HistoryInfo parse( ParseState ps ) throws SipException
    {
        ps.skipHeader("History-Info");
        ps.skipSpaces();
        if (ps.isEOL())
            return null;
        HistoryInfo hi = (HistoryInfo) parseAddress(new HistoryInfo(), ps);
        hi.lock();
        return hi;
    }

    @Override
    public boolean equals( Object o )
    {
        if (!(o instanceof HistoryInfo))
            return false;

        final HistoryInfo other = (HistoryInfo) o;
        if (!nameAddress.equals(other.nameAddress))
            return false;

        return areParametersEquals(other);
    }

    @Override
    public int hashCode()
    {
        return nameAddress != null ? nameAddress.hashCode() : 0;
    }

    @Override
    public Object clone()
    {
        HistoryInfo hi = (HistoryInfo) super.clone();
        // Deep-copies the address so that setReason on the clone leaves this entry's URI
        // unchanged.
        hi.nameAddress = (NameAddress) nameAddress.clone();
        return hi;
    }
}
