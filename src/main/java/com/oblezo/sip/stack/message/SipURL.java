/*
 * Adapts the generic MVUri to SIP. The scheme defaults to "sip", parse failures in the string
 * constructor become SipException, and setter failures become IllegalStateException. The string
 * constructor parses into a temporary MVUri and copies its parts across through the overridden
 * setters. toString rebuilds the text from the current fields on each call.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;
import com.oblezo.uri.MVUri;
import com.oblezo.uri.UriException;

import java.util.Iterator;
import java.util.Map;

/**
 * SIP URL: an MVUri whose scheme defaults to "sip" and whose errors are
 * reported as SipException.
 */
public class SipURL extends MVUri
{
    private static final String DEFAULT_PROTOCOL = "sip";

    public SipURL()
    {
        super();
        setProtocol(DEFAULT_PROTOCOL);
    }

    public SipURL( String s ) throws SipException
    {
        super();
        // Parsing goes through a separate MVUri, so that its errors are mapped to SipException
        // before this URL's fields are filled.
        MVUri uri;
        try
        {
            uri = new MVUri(s);
        }
        catch (UriException e)
        {
            throw new SipException("Bad SIP URL: " + s, e);
        }
        catch (NumberFormatException e)
        {
            throw new SipException("Bad port in SIP URL: " + s, e);
        }
        // When the parsed text has no scheme, "sip" is used instead.
        setProtocol(uri.hasProtocol() ? uri.getProtocol() : DEFAULT_PROTOCOL);
        setUserName(uri.getUserName());
        try
        {
            setUserPassword(uri.getUserPassword());
        }
        catch (UriException e)
        {
            throw new SipException(e.getMessage(), e);
        }
        setHost(uri.getHost());
        setPort(uri.getPort());
        // The entries are copied with putAll into this URL's own maps.
        getParameters().putAll(uri.getParameters());
        getHeaders().putAll(uri.getHeaders());
    }

    // setters never fail: a SipURL is never locked
    @Override
    public void setProtocol( String protocol )
    {
        try
        {
            super.setProtocol(protocol);
        }
        catch (UriException e)
        {
            // A UriException is rethrown unchecked, so callers of these setters need not handle
            // it.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void setUserName( String user )
    {
        try
        {
            super.setUserName(user);
        }
        catch (UriException e)
        {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void setHost( String host )
    {
        try
        {
            super.setHost(host);
        }
        catch (UriException e)
        {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void setPort( int port )
    {
        try
        {
            super.setPort(port);
        }
        catch (UriException e)
        {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void setTransport( String transport )
    {
        // Writes the transport parameter straight into the map, replacing any earlier value.
        getParameters().put("transport", transport);
    }

    @Override
    public void removeParameter( String name )
    {
        getParameters().remove(name);
    }

    // maddr parameter
    public String getMAddr()
    {
        return getParameter("maddr");
    }

    public boolean hasMAddr()
    {
        return hasParameter("maddr");
    }

    public void removeMAddr()
    {
        removeParameter("maddr");
    }

    public String getBody()
    {
        return toString();
    }

    /** Built on each call: MVUri.toString() caches and setters don't reset it. */
    @Override
    public String toString()
    {
        // A URL without a host is written as the empty string, whatever other fields are set.
        if (getHost() == null)
            return "";
        StringBuilder sb = new StringBuilder();
        sb.append(hasProtocol() ? getProtocol() : DEFAULT_PROTOCOL).append(':');
        if (hasUserName())
        {
            sb.append(getUserName());
            // The password is written only together with a user name, e.g. sip:alice:pw@host.
            if (hasUserPassword())
                sb.append(':').append(getUserPassword());
            sb.append('@');
        }
        sb.append(getHost());
        if (hasPort())
            sb.append(':').append(getPort());
        // Each parameter is written as ;name or ;name=value in the map's iteration order; a null
        // value gives the bare name, e.g. ;lr.
        for (Iterator i = getParameters().entrySet().iterator(); i.hasNext();)
        {
            Map.Entry entry = (Map.Entry) i.next();
            sb.append(';').append(entry.getKey());
            if (entry.getValue() != null)
                sb.append('=').append(entry.getValue());
        }
        // The first header is preceded by '?' and each later one by '&', e.g. ?a=1&b=2.
        char sep = '?';
        for (Iterator i = getHeaders().entrySet().iterator(); i.hasNext();)
        {
            Map.Entry entry = (Map.Entry) i.next();
            sb.append(sep).append(entry.getKey());
            if (entry.getValue() != null)
                sb.append('=').append(entry.getValue());
            sep = '&';
        }
        return sb.toString();
    }
}
