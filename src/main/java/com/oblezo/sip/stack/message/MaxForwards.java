/*
 * Holds Max-Forwards as an int and uses 70 when built without a value. parse reads the whole
 * remaining line as a decimal integer and turns bad input into SipException. It then marks the
 * line consumed and locks the header.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/** Max-Forwards header */
public class MaxForwards extends SipHeader
{
  static final int DEFAULT_MAX_FORWARDS = 70;

  int maxForwards;

  //public constructor---------------------------------------
  public MaxForwards()
  {
    this(DEFAULT_MAX_FORWARDS);
  }

  public MaxForwards(int maxForwards)
  {
    super("Max-Forwards");
    this.maxForwards = maxForwards;
  }

  //methods--------------------------------------------------
  public static MaxForwards parse(ParseState ps) throws SipException
  {
    MaxForwards mf = new MaxForwards();
    ps.skipHeader("Max-Forwards");
    String value = ps.substring(ps.pos).trim();
    try
    {
      // Any int is accepted, negatives such as "-1" included. Only text that is not a number, such
      // as "7a", fails.
      mf.maxForwards = Integer.parseInt(value);
    }
    catch (NumberFormatException e)
    {
      throw new SipException("Bad Max-Forwards: " + value);
    }
    // The whole line is consumed only after the number parsed.
    ps.pos = ps.length();
    mf.lock();
    return mf;
  }

  public String generateBody()
  {
    return Integer.toString(maxForwards);
  }

  public boolean equals(Object o)
  {
    if (! (o instanceof MaxForwards))
      return false;

    return maxForwards == ((MaxForwards) o).maxForwards;
  }

  public int hashCode()
  {
    return maxForwards;
  }

}
