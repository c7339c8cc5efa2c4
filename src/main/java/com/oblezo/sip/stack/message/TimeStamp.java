/*
 * Models the SIP Timestamp header as a time value plus an optional delay, both floats, where -1
 * marks "not set". Values come either from constructors, which lock the header, or from parse,
 * which reads the body text and locks the result. Setters call change() before writing.
 * generateBody writes the values back out and drops the delay when it is negative.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

public class TimeStamp extends SipHeader
{
  static final char[] SPACE_TAB = new char[] { ' ', '\t' };
  /**
   * -1 is the unset marker, and parse rejects negative values, so a parsed header always has a
   * time of at least 0.
   */
  float time=-1;
  float delay=-1;

  public TimeStamp()
  {
    super("Timestamp");
  }

  public TimeStamp(float time)
  {
    super("Timestamp");
    this.time = time;
    lock();
  }

  public TimeStamp(float time, float delay)
  {
    super("Timestamp");
    this.time = time;
    this.delay = delay;
    lock();
  }

  public TimeStamp(String value) throws SipException
  {
    super("Timestamp");
    parse(this, new ParseState(value));
    // parse ends by calling lock(), so readOnly is reset here, after parsing, to keep a header
    // built from text open to the setters.
    readOnly = false;
  }

  public float getDelay()
  {
    return delay;
  }

  public boolean hasDelay()
  {
    return delay >= 0;
  }

  public void setTimeStamp(float time) throws SipException
  {
    change();
    this.time = time;
  }

  public void setDelay(float delay) throws SipException
  {
    change();
    this.delay = delay;
  }

  public void removeDelay() throws SipException
  {
    change();
    this.delay = -1;
  }

  public float getTimeStamp()
  {
    return time;
  }

  public static TimeStamp parse(String value) throws SipException
  {
    return parse(new ParseState(value));
  }

  public static TimeStamp parse(ParseState ps) throws SipException
  {
    return parse(new TimeStamp(), ps);
  }

  public static TimeStamp parse(TimeStamp h, ParseState ps) throws SipException
  {
    String strTime;
    ps.skipHeader("Timestamp");

    ps.skipSpaces();
    //Timestamp  =  "Timestamp" HCOLON 1*(DIGIT)
    //                         [ "." *(DIGIT) ] [ LWS delay ]

    int ix = ps.indexFirstOf(SPACE_TAB);
    if (ix == -1)
      strTime = ps.substring(ps.pos);
    else
      strTime = ps.substring(ps.pos, ix);

    try
    {
      h.time = Float.parseFloat(strTime);
      if (h.time < 0)
        throw new NumberFormatException();
    }
    catch (NumberFormatException e)
    {
      throw new SipException("wrong time '" + strTime + "' in timestamp:" + ps);
    }

    //skip LWS
    if (ix != -1)
    {
    // Only the single character at the split is skipped; everything after it is parsed as the
    // delay.
    ps.pos = ix + 1;
    try
    {
    h.delay = Float.parseFloat(ps.substring(ps.pos));
    if (h.delay < 0)
      throw new NumberFormatException();
  }
  catch( NumberFormatException e) {
    throw new SipException("wring delay in timestamp: " + ps.toDebugString());
  }
    }

  h.lock();

  return h;
}

public String generateBody()
{
  // For time 54 and delay 1.5 this yields "54.0 1.5"; with delay -1 it yields just "54.0".
  return Float.toString(time) + (delay<0? "" : " " + Float.toString(delay));
}

public boolean equals(Object o)
{
  if (! (o instanceof TimeStamp))
    return false;
  TimeStamp other = (TimeStamp) o;

  return time == other.time && delay==other.delay;
}

public int hashCode()
{
  return Float.floatToIntBits(time)*29 + Float.floatToIntBits(delay);
}

}
