/*
 * Reuses the WWW-Authenticate challenge model under the Proxy-Authenticate name, both for
 * challenges built by code and for parsed ones.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.auth.Challenge;

/** Proxy-Authenticate: same challenge as WWW-Authenticate, other header name */
public class ProxyAuthenticate extends WWWAuthenticate
{
  public ProxyAuthenticate()
  {
    setHeaderName("Proxy-Authenticate");
  }

  public ProxyAuthenticate(Challenge challenge)
  {
    super(challenge);
    setHeaderName("Proxy-Authenticate");
  }

  static public ProxyAuthenticate parse(ParseState ps, String prevScheme)
      throws SipException
  {
    ps.skipSpaces();
    // The header name is skipped only when prevScheme is null; with a prevScheme the scan starts
    // at the current position.
    if (prevScheme == null)
      ps.skipHeader("Proxy-Authenticate");
    return (ProxyAuthenticate) parse(new ProxyAuthenticate(), ps, prevScheme);
  }

}
