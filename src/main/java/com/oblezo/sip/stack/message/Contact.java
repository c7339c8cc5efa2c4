/*
 * Models a Contact header as an address with parameters and adds access to the expires parameter.
 * parse accepts the full name or the compact form "m", returns null when nothing follows, and
 * locks the result. Two contacts are equal only when both their addresses and their parameters
 * match.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

public class Contact extends SipAddress
{
  //public constructor---------------------------------------
  public Contact()
  {
    super("Contact");
  }

  public Contact(NameAddress nameAddress)
  {
    super("Contact");
    this.nameAddress = nameAddress;
  }

  //expires parameter
  public boolean hasExpires()
  {
    return hasParameter("expires");
  }

  /** Value of the "expires" parameter, -1 when missing or not a number */
  public long getExpires()
  {
    String value = getParameter("expires");
    // Goes through Expires.parseExpires, so "3600" gives 3600, while "abc" or "-5" give -1, the
    // same as a missing parameter.
    return value != null ? Expires.parseExpires(value) : -1L;
  }

  public boolean equals(Object o)
  {
    if (! (o instanceof Contact))
      return false;

    Contact other = (Contact) o;

    if (! nameAddress.equals(other.nameAddress))
      return false;

    return areParametersEquals(other);
  }

  public int hashCode()
  {
    int result = super.hashCode();
    // Mixes the address hash into the parent's hash with factor 29.
    return result*29 + (nameAddress!=null? nameAddress.hashCode() : 0);
  }

  public Object clone()
  {
    Contact contact = (Contact) super.clone();
    // Deep-copies the address. NameAddress.clone returns it unlocked, so the copy's address can be
    // edited.
    contact.nameAddress = (NameAddress) nameAddress.clone();
    return contact;
  }

  //parse methods--------------------------------------------
  public static Contact parse(String value) throws SipException
  {
    return parse(new ParseState(value));
  }

  /** One contact-param; stops before a ',' separating the next one */
  public static Contact parse(ParseState ps) throws SipException
  {
    // Reads one element only; the following comma and contact are left in ps.
    ps.skipHeader("Contact", "m");
    ps.skipSpaces();
    if (ps.isEOL())
      return null;

    Contact contact = (Contact) parseAddress(new Contact(), ps);
    contact.lock();
    return contact;
  }

}
