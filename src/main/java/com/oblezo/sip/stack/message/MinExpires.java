/*
 * Holds the Min-Expires header as seconds. It reuses Expires.parseExpires, so the whole remaining
 * line must be a non-negative long or parsing fails. The value is only set by parse; a new
 * instance reports -1.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/** Min-Expires header: delta-seconds */
public class MinExpires extends SipHeader
{
  long seconds = -1L;

  //public constructor---------------------------------------
  public MinExpires()
  {
    super("Min-Expires");
  }

  //methods--------------------------------------------------
  public static MinExpires parse(ParseState ps) throws SipException
  {
    MinExpires minExpires = new MinExpires();
    ps.skipHeader("Min-Expires");
    String value = ps.substring(ps.pos).trim();
    // "0" is accepted. "-1" and "x" both convert to -1 and are rejected below.
    minExpires.seconds = Expires.parseExpires(value);
    if (minExpires.seconds == -1L)
      throw new SipException("Min-Expires wrong 'delta seconds': " + value);
    ps.pos = ps.length();
    minExpires.lock();
    return minExpires;
  }

  public String generateBody()
  {
    return Long.toString(seconds);
  }

  public boolean equals(Object o)
  {
    if (! (o instanceof MinExpires))
      return false;

    return seconds == ((MinExpires) o).seconds;
  }

  public int hashCode()
  {
    // Cast to int, so very large values wrap around.
    return (int) seconds;
  }

}
