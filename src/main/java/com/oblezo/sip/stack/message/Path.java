/*
 * Parses a Path header into a locked address header; parse() returns null when nothing follows the
 * header name and spaces.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/** Path header: name-addr with header parameters */
public class Path extends SipAddress
{
    public Path()
    {
        super("Path");
    }

    public static Path parse( ParseState ps ) throws SipException
    {
        ps.skipHeader("Path");
        ps.skipSpaces();
        if (ps.isEOL())
            return null;
        Path path = (Path) parseAddress(new Path(), ps);
        path.lock();
        return path;
    }
}
