/*
 * Holds the Expires header as a number of seconds. parseExpires is the shared text-to-seconds
 * conversion, used here, by Contact and by MinExpires. parse takes the whole remaining line and
 * rejects anything that converts to -1.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/** Expires header: delta-seconds */
public class Expires extends SipHeader
{
  /**
   * -1 marks "no valid value". It is also the value parseExpires returns for bad input.
   */
  long seconds = -1L;

  //public constructor---------------------------------------
  public Expires()
  {
    super("Expires");
  }

  public Expires(long seconds)
  {
    super("Expires");
    this.seconds = seconds;
  }

  public long getExpires()
  {
    return seconds;
  }

  /** delta-seconds value, or -1 if the string is not one */
  public static long parseExpires(String s)
  {
    try
    {
      long value = Long.parseLong(s);
      // Negative numbers map to -1 as well. "3600" gives 3600, "-5" gives -1, and "abc" reaches
      // the catch and gives -1.
      return value >= 0 ? value : -1L;
    }
    catch (NumberFormatException e)
    {
      return -1L;
    }
  }

  //methods--------------------------------------------------
  public static Expires parse(ParseState ps) throws SipException
  {
    Expires expires = new Expires();
    ps.skipHeader("Expires");
    String value = ps.substring(ps.pos).trim();
    expires.seconds = parseExpires(value);
    if (expires.seconds == -1L)
      throw new SipException("Expires wrong 'delta seconds': " + value);
    // Consumes the rest of the line once the value has been accepted.
    ps.pos = ps.length();
    expires.lock();
    return expires;
  }

  public String generateBody()
  {
    return Long.toString(seconds);
  }

  public boolean equals(Object o)
  {
    if (! (o instanceof Expires))
      return false;

    return seconds == ((Expires) o).seconds;
  }

  public int hashCode()
  {
    // Cast to int, so seconds above Integer.MAX_VALUE wrap around.
    return (int) seconds;
  }

}
