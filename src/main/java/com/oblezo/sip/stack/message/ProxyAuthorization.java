/*
 * Reuses the Authorization credential model under the Proxy-Authorization name; parse() hands a
 * fresh instance and prevScheme to the inherited parse.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.auth.Credential;

/** Proxy-Authorization: same credentials as Authorization, other header name */
public class ProxyAuthorization extends Authorization
{
  public ProxyAuthorization()
  {
    setHeaderName("Proxy-Authorization");
  }

  public ProxyAuthorization(Credential credential)
  {
    super(credential);
    setHeaderName("Proxy-Authorization");
  }

  static public ProxyAuthorization parse(ParseState ps, String prevScheme)
      throws SipException
  {
    // Unlike ProxyAuthenticate, no spaces or header name are skipped here before delegating.
    return (ProxyAuthorization) parse(new ProxyAuthorization(), ps, prevScheme);
  }

}
