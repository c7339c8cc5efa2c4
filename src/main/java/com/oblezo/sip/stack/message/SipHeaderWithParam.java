/*
 * Base for headers that carry ';'-separated parameters, stored in a map created only when first
 * needed. parseParameters reads ";name[=value]" pairs, lower-casing names, until it meets
 * something other than ';'. writeParameters writes the map back in its iteration order, which for
 * a TreeMap is name order, not input order. setParameter and removeParameter go through change();
 * setParameterWithoutCheck does not. parseAuthenticationParameters fills a caller-supplied map
 * from comma-separated name=value pairs.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Base class for classes that contain parameters from From/Route/To/Contact SIP
 * headers.
 * 
 */
public class SipHeaderWithParam extends SipHeader
{
    private final static String emptyString    = "";

    /**
     * Null until the first parameter is added; every reader treats null as no parameters.
     */
    protected Map<String, String> parameters;

    // ////////////////////////////////////////////////////
    // Construction
    // ////////////////////////////////////////////////////

    protected SipHeaderWithParam( String name )
    {
        super(name);
    }

    // ////////////////////////////////////////////////////
    // Copy methods
    // ////////////////////////////////////////////////////

    @Override
    public Object clone()
    {
        SipHeaderWithParam header = (SipHeaderWithParam) super.clone();
        // Gives the copy its own parameter map.
        header.parameters = getParametersClone();
        return header;
    }

    private void ensureParametersNotNull()
    {
        if (parameters == null)
            parameters = new TreeMap<String, String>();
    }

    // ////////////////////////////////////////////////////
    // Hash & Equals
    // ////////////////////////////////////////////////////

    @Override
    public int hashCode()
    {
        // Subclasses add their own fields on top of this hash.
        return parameters != null ? parameters.hashCode() : 0;
    }

    // ////////////////////////////////////////////////////
    // Get/Set Parameters methods
    // ////////////////////////////////////////////////////

    public String getParameter( String name )
    {
        return parameters != null ? parameters.get(name) : null;
    }

    public boolean hasParameter( String name )
    {
        return parameters != null ? parameters.containsKey(name) : false;
    }

    /** Sets a parameter; a null value is stored as an empty string */
    public final void setParameter( String name, String value )
                    throws SipException
    {
        change();
        ensureParametersNotNull();
        // A null value is stored as "", so writeParameters prints the bare name.
        String s = (value == null) ? emptyString : value;
    
        parameters.put(name, s);
    }

    protected void setParameterWithoutCheck( String name, String value )
    {
        ensureParametersNotNull();
        // The value is stored as given, null included.
        parameters.put(name, value);
    }

    public void removeParameter( String name ) throws SipException
    {
        change();
        if (parameters != null)
            parameters.remove(name);
    }

    public Map<String, String> getParameters()
    {
        return parameters;
    }

    public Map<String, String> getParametersClone()
    {
        // Shallow copy of the map, or null when no parameters exist.
        return parameters != null ? (TreeMap<String, String>) ((TreeMap<String, String>) parameters)
                        .clone()
                        : null;
    }

    /** Compare two sets of parameters */
    protected boolean areParametersEquals( SipHeaderWithParam other )
    {
        return areParametersEquals(parameters, other.parameters);
    }

    static boolean areParametersEquals( Map<String, String> parameters1,
                    Map<String, String> parameters2 )
    {
        // A null map equals only another null map, not an empty one.
        if (parameters1 == null)
        {
            return parameters2 == null;
        }
        else if (parameters2 == null)
            return false;
        else if (parameters1.size() == parameters2.size())
        {
            for (Iterator<Map.Entry<String, String>> i = parameters1.entrySet()
                            .iterator(); i.hasNext();)
            {
                Map.Entry<String, String> entry = i.next();
                String key = entry.getKey();
                String value = entry.getValue();
                // A null value matches only a key that is present with a null value.
                if (value == null)
                {
                    if (!parameters2.containsKey(key)
                                    || parameters2.get(key) != null)
                        return false;
                }
                else
                {
                    if (!value.equals(parameters2.get(key)))
                        return false;
                }
            }
            return true;
    
        }
    
        return false;
    
    }

    // ////////////////////////////////////////////////////
    // Parse / Format parameters
    // ////////////////////////////////////////////////////

    protected void parseParameters( ParseState ps, boolean dropQuotes )
                    throws SipException
    {
    
        while (ps.isNotEOL())
        {
            ps.skipSpaces();
            if (!ps.isChar(';'))
                break;
    
            // Created as soon as a ';' is seen, before the name is read.
            ensureParametersNotNull(); // we definitly will add parameters
    
            ps.pos++;
            ps.skipSpaces();
            int ix = ps.indexFirstOf(PARAMETER_DELIMITERS);
    
            // Rejects an empty name, as in ";;a" or ";=1", where a delimiter sits right after the
            // ';'.
            if (ix == ps.pos) // bad parameter name
                throw new SipException("bad parameter name:"
                                + ps.toDebugString());
    
            String name;
            if (ix != -1)
                name = ps.substring(ps.pos, ix);
            else
                name = ps.substring(ps.pos);
            ps.pos = (ix != -1) ? ix : ps.length();
            ps.skipSpaces();
    
            String value = emptyString;
    
            if (ps.isChar('='))
            {
                ps.pos++;
                ps.skipSpaces();
    
                boolean isQuoted = ps.isChar('"');
                if (isQuoted)
                {
                    // Searches for the closing quote from the character after the opening one. The
                    // value keeps both quotes: a="b c" stores "\"b c\"".
                    ix = ps.indexOf('"', ps.pos + 1);
                    if (ix == -1)
                        throw new SipException(
                                        "Can't find close '\"' :"
                                                        + ps.toDebugString());
    
                    value = ps.substring(ps.pos, ix + 1);
                    ps.pos = ix + 1;
                }
                else
                {
                    ix = ps.indexFirstOf(DELIMITERS);
    
                    if (ix != -1)
                        value = ps.substring(ps.pos, ix);
                    else
                        value = ps.substring(ps.pos);
                    ps.pos = (ix != -1) ? ix : ps.length();
                }
    
            }
    
            // With dropQuotes, only the outer pair is stripped. The length check stops a lone '"'
            // from being treated as a quoted value.
            if (dropQuotes && value.startsWith("\"") && value.endsWith("\"")
                            && value.length() > 1)
                value = value.substring(1, value.length() - 1);
    
            // empty values are kept, so "tag=" is not lost
            parameters.put(name.toLowerCase(), value);
    
        }
    
    }

    /**
     * Reads name=value pairs separated by commas, as in realm="x", nonce=abc. It stops early when
     * it meets a scheme name (digest, basic or pgp) and rewinds to it, so the caller can start the
     * next challenge there.
     */
    public static void parseAuthenticationParameters(
                    Map<String, String> parameters, ParseState ps )
                    throws SipException
    {
        // [Impl]: Consider creating ParseState with boolean caseSensitive
        // parameter. Then here we will do ps = new ParseState(ss);
    
        while (ps.pos < ps.length())
        {
            ps.skipSpaces();
            int begin = ps.pos;
            int count = 0;
            // A name ends at a space, a tab, '=' or the end of input.
            while (begin + count < ps.length())
            {
                char c = ps.curChar();
                if (c == ' ' || c == '\t' || c == '=')
                    break;
                count++;
                ps.pos++;
            }
    
            String name = ps.substring(begin, ps.pos);
    
            if (name.equalsIgnoreCase("digest")
                            || name.equalsIgnoreCase("basic")
                            || name.equalsIgnoreCase("pgp"))
            {
                ps.pos = begin;
                return;
            }
    
            ps.skipSpaces();
    
            // After optional spaces, the next character must be '='.
            if (ps.indexOf('=') != ps.pos)
                throw new SipException("No '=' after " + name + ":"
                                + ps.toString());
    
            ps.pos++;
            ps.skipSpaces();
            String value;
            if (ps.curChar() == '"')
                value = ps.readString();
            else
                value = ps.readToken();
    
            parameters.put(name.toLowerCase(), value);
    
            ps.skipSpaces();
            // A comma continues the list; anything else ends it.
            if (!ps.skipChar(','))
                return;
        }
    }

    protected void writeParameters( StringBuilder sb )
    {
        if (parameters != null)
            for (Iterator<Map.Entry<String, String>> i = parameters.entrySet()
                            .iterator(); i.hasNext();)
            {
                final Map.Entry<String, String> entry = i.next();
                String name = entry.getKey();
                String value = entry.getValue();
    
                sb.append(';').append(name);
                // An empty value is written as a bare flag, as in ";lr".
                if (value != null && value.length() > 0)
                    sb.append('=').append(value);
            }
    }

}
