/*
 * Base class for authentication credentials, mirroring Challenge. It keeps a body string that
 * freezes the object, supports shallow cloning, and parses Digest credentials from a ParseState,
 * continuing a Digest entry when the previous scheme was Digest.
 */
package com.oblezo.sip.stack.message.auth;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.ParseState;

/**
 * Authentication credential object.
 *
 *
 */
 public abstract  class Credential implements Cloneable {

    
     public  abstract  String getScheme();

    /**
     * A non-null value marks the credential as fixed, and change() then refuses to proceed.
     */
    String body;

    /**
     * Package-private guard that throws once body is set.
     */
    void change() throws SipException {
        if (body != null) throw new SipException("Can't change credential");
    }

    
     public  Object clone()
    {
        try
        {
            return super.clone();
        }
        catch (CloneNotSupportedException ex)
        {
            // Unreachable in practice because Cloneable is implemented, and the copy shares body
            // with the original.
            throw new InternalError();
        }
    }

    
     public  abstract  String generateBody();


     public static  Credential parse(ParseState ps, String prevScheme) throws SipException {
        ps.skipSpaces();
        Credential credential;
        // Empty remaining input yields a null credential rather than an error.
        if (ps.isEOL()) credential = null;
        else if (ps.pos == ps.indexOfIgnoreCase("Digest")) {
            ps.pos += "Digest".length();
            int savedPos = ps.pos;
            ps.skipSpaces();
            // If skipSpaces did not move pos, no whitespace separates the scheme from its
            // parameters.
            if (savedPos == ps.pos) throw new SipException("Credential: no space after word 'Digest' :" + ps);
            // Try get Digest Credential
            credential = DigestCredential.parse(ps);

        } else if ("Digest".equals(prevScheme)) {
            // Continuation of a previous Digest credential
            credential = DigestCredential.parse(ps);
        } else
            throw new SipException("Credential: wrong scheme :" + ps);

        // Null only in the end-of-line case, since every other branch either parses or throws.
        return credential;
    }

}
