/*
 * Holds an Authorization header as a single Credential. When prevScheme is null, parse first skips
 * the header name; otherwise it passes prevScheme unchanged to Credential.parse, which reads the
 * rest. generateBody, equals, hashCode and clone all delegate to that credential.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.auth.Credential;

public class Authorization extends SipHeader
{
  Credential credential;

  public Authorization()
  {
    super("Authorization");
  }

  public Authorization(Credential credential)
  {
    super("Authorization");
    this.credential = credential;
  }

  public Credential getCredential()
  {
    return credential;
  }

  static public Authorization parse(ParseState ps, String prevScheme)
      throws SipException
  {
    return parse(new Authorization(), ps, prevScheme);
  }

  static Authorization parse(Authorization header, ParseState ps, String prevScheme)
      throws SipException
  {
    //Authorization     =  "Authorization" HCOLON credentials
    //credentials       =  ("Digest" LWS digest-response)
    //                     / other-response
    ps.skipSpaces();
    // A blank remainder yields null rather than a header with no credential.
    if (ps.isEOL())
      return null;

    if (prevScheme == null) //at string begin
      ps.skipHeader(header.getName());

    header.credential = Credential.parse(ps, prevScheme);

    return header;
  }

  //methods--------------------------------------------------
  public String generateBody()
  {
    return credential.generateBody();
  }

  public boolean equals(Object o)
  {
    if (o == null || !(o instanceof Authorization))
      return false;

    Authorization other = (Authorization) o;
    return credential.equals(other.credential);
  }

  public int hashCode()
  {
    // A null credential hashes to 0. equals, generateBody and clone, by contrast, call the
    // credential directly and expect it to be set.
    return credential != null ? credential.hashCode() : 0;
  }

  public Object clone()
  {
    Authorization auth = (Authorization) super.clone();
    // Deep-copies the credential, so changing the clone's credential leaves this header's
    // untouched.
    auth.credential = (Credential) credential.clone();
    return auth;
  }

}
