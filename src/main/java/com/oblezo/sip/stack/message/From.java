/*
 * Models the From header as an address with parameters, chiefly the tag. parse accepts "From" or
 * the compact form "f" and locks the result. Equality needs the address and the parameters to
 * match. clone deep-copies the address so the copy can be changed separately.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

import java.util.Map;

public class From extends SipAddress
{
  //public constructor---------------------------------------
  public From()
  {
    super("From");
  }

  public From(NameAddress nameAddress)
  {
    super("From");
    this.nameAddress = nameAddress;
  }

  public From(NameAddress nameAddress, Map<String,String> parameters)
  {
    this(nameAddress);
    // Keeps the caller's map itself as the parameter store, so later changes to that map show
    // through this header.
    this.parameters = parameters;
  }

  public boolean equals(Object o)
  {
    if (! (o instanceof From))
      return false;

    From other = (From) o;

    if (! nameAddress.equals(other.nameAddress))
      return false;

    return areParametersEquals(other);
  }

  public int hashCode()
  {
    int result = super.hashCode();
    return result*29 + (nameAddress!=null? nameAddress.hashCode() : 0);
  }

  public Object clone()
  {
    From from = (From) super.clone();
    // The copied address comes back unlocked from NameAddress.clone.
    from.nameAddress = (NameAddress) nameAddress.clone();
    return from;
  }

  //tag
  public String getTag()
  {
    // Returns null when no tag parameter is present.
    return getParameter("tag");
  }

  public void setTag(String tag) throws SipException
  {
    setParameter("tag", tag);
  }

  //parse methods--------------------------------------------
  public static From parse(ParseState ps) throws SipException
  {
    ps.skipHeader("From", "f");
    From from = (From) parseAddress(new From(), ps);
    from.lock();
    return from;
  }

}
