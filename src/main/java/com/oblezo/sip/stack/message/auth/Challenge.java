/*
 * Base class for authentication challenges. It holds a generated body string that blocks later
 * changes, supports shallow cloning, and parses the Digest scheme from a ParseState.
 */
package com.oblezo.sip.stack.message.auth;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.ParseState;

/**
 * Challenge implementation.
 *
 */
 public  abstract  class Challenge implements  Cloneable {

    /**
     * While null, the challenge may still be changed; once set, change() throws.
     */
    String body;

    
     public  abstract  String generateBody();

    
     public  abstract  String getScheme();


     public  abstract  String getRealm();

     /**
      * Returns normally only while body is still null.
      */
     public  void change() throws SipException {
        if (body != null) throw new SipException("Can't change challenge");
    }

    
     public  Object clone()
    {
        try
        {
            return super.clone();
        }
        catch (CloneNotSupportedException ex)
        {
            // super.clone cannot fail here because the class implements Cloneable, and the copy
            // shares the body reference.
            throw new InternalError();
        }
    }


     public  static Challenge parse(ParseState ps, String prevScheme)  throws SipException {
        ps.skipSpaces();
        Challenge challenge;
        // Returns null instead of throwing when nothing remains on the line.
        if (ps.isEOL()) challenge = null;
        else if (ps.pos == ps.indexOfIgnoreCase("Digest")) {
            ps.pos += "Digest".length();
            int savedPos = ps.pos;
            ps.skipSpaces();
            // At least one space must follow the scheme word, so input such as "Digestrealm=..."
            // is rejected.
            if (savedPos == ps.pos) throw new SipException("Challenge: no space after word 'Digest' :" + ps);
            challenge = DigestChallenge.parse(ps);
        } else if ("Digest".equals(prevScheme)) {
            // Continuation of a previous Digest challenge
            challenge = DigestChallenge.parse(ps);
        } else {
            throw new SipException("Challenge: wrong challenge scheme :" + ps);
        }
        return challenge;
    }

}
