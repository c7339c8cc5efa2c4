/*
 * Represents the SIP To header, holding a NameAddress and a parameter map inherited from
 * SipAddress, with the tag kept as the "tag" parameter. It can be built from parts, copied from a
 * From header, or parsed from text under either the full name "To" or the compact "t", after which
 * the parsed header is locked. equals, hashCode and clone all work on the name-address and
 * parameters together.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

import java.util.Map;

public class To extends SipAddress
{
  //public constructor---------------------------------------
  public To()
  {
    super("To");
  }

  public To(String value) throws SipException
  {
    super("To");
    parse(this, new ParseState(value));
    // parse locks the header at its end, so readOnly is reset afterwards to leave a header built
    // from text open to the setters.
    readOnly = false;
  }

    public To(SipURL address) throws SipException
  {
    super("To");
    nameAddress = new NameAddress(address);
  }

  public To(String displayName, SipURL address) throws SipException
  {
    super("To");
    nameAddress = new NameAddress(displayName, address);
  }

  public To(String displayName, SipURL address, String tag)
  {
    super("To");
    nameAddress = new NameAddress(displayName, address);
    // The tag is stored through setParameterWithoutCheck, so this constructor declares no
    // SipException, unlike setTag.
    setParameterWithoutCheck("tag", tag);
  }

  public To(NameAddress nameAddress)
  {
    super("To");
    this.nameAddress = nameAddress;
  }

  public To(NameAddress nameAddress, Map<String,String> parameters)
  {
    this(nameAddress);
    // The given map is stored as is, so the caller and this header share it.
    this.parameters = parameters;
  }

  public To(From from)
  {
    super("To");
    // Both the name-address and the parameter map are copied, so later edits to the From do not
    // reach this To.
    nameAddress = (NameAddress)from.nameAddress.clone();
    parameters = from.getParametersClone();
  }

  public boolean equals(Object o)
  {
    if (! (o instanceof To))
      return false;

    To other = (To) o;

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
    To to = (To) super.clone();
    // After super.clone(), nameAddress is copied separately so the clone and the original do not
    // share it.
    to.nameAddress = (NameAddress) nameAddress.clone();
    return to;
  }

  //tag
  public String getTag()
  {
    return getParameter("tag");
  }

  public boolean hasTag()
  {
    return hasParameter("tag");
  }

  public void setTag(String tag) throws SipException
  {
   setParameter("tag", tag);
  }

  public void removeTag() throws SipException
  {
    removeParameter("tag");
  }

  //parse methods--------------------------------------------
  public static To parse(SipHeader header) throws SipException
  {
    return parse(new ParseState(header.getBody()));
  }

  public static To parse(String value) throws SipException
  {
    return parse(new ParseState(value));
  }

  public static To parse(ParseState ps) throws SipException
  {
    return parse(new To(), ps);
  }

  public static To parse(To to, ParseState ps) throws SipException
  {
    ps.skipHeader("To", "t");
    to = (To) parseAddress(to, ps);
    to.lock();
    return to;
  }

}
