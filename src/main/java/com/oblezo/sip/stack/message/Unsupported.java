/*
 * Holds a single option tag from an SIP Unsupported header. parse reads the tag from header text
 * and locks the result. setOptionTag calls change() before writing, and generateBody returns the
 * tag unchanged.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

public class Unsupported extends SipHeader
{
  static final char[] SPACE_TAB_COMA = new char[] {' ','\t',','};

  String optionTag;

  //public constructor---------------------------------------
  public Unsupported()
  {
    super("Unsupported");
  }

  public Unsupported(String value) throws SipException
  {
    super("Unsupported");
    parse(this, new ParseState(value));
    readOnly = false;
  }

  //access mothods-------------------------------------------
  public String getOptionTag()
  {
    return optionTag;
  }

  public void setOptionTag(String optionTag) throws SipException
  {
    change();
    this.optionTag = optionTag;
  }

  //methods--------------------------------------------------
  public static Unsupported parse(SipHeader header) throws SipException
  {
    return parse(new ParseState(header.getBody()));
  }

  public static Unsupported parse(String value) throws SipException
  {
    return parse(new ParseState(value));
  }

  public static Unsupported parse(ParseState ps) throws SipException
  {
    return parse(new Unsupported(), ps);
  }

  public static Unsupported parse(Unsupported u, ParseState ps) throws SipException
  {
    ps.skipHeader("Unsupported");
    ps.skipSpaces();
    // An empty body yields null rather than a header, so callers of parse must check for null.
    if (ps.isEOL())
      return null;

    // The tag ends at the first space, tab or comma; for "100rel, timer" only "100rel" is taken,
    // and the position is left at the comma before spaces are skipped.
    int ix = ps.indexFirstOf(SPACE_TAB_COMA);
    if (ix == -1)
    {
      u.optionTag = ps.substring(ps.pos);
      // Without a separator the tag runs to the end of the text, so the position moves to the end.
      ps.pos = ps.length();
    }
    else
    {
      u.optionTag = ps.substring(ps.pos, ix);
      ps.pos = ix;
    }
    ps.skipSpaces();

    u.lock();
    return u;
  }

  public String generateBody()
  {
    return optionTag;
  }

  public boolean equals(Object o)
  {
    if (! (o instanceof Unsupported))
      return false;

    Unsupported other = (Unsupported) o;
    return optionTag.equals(other.optionTag);
  }

  public int hashCode()
  {
    return optionTag!=null ? optionTag.hashCode() : 0;
  }

}
