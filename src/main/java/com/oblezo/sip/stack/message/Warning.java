/*
 * Models one SIP Warning value: a numeric code, an agent and a quoted text. parse walks the body
 * from left to right, reading the code up to the first space or tab, the agent up to the next one,
 * and the text between a pair of double quotes, and then locks the result. Setters call change()
 * first. generateBody rebuilds the same layout, adding the quotes back around the text.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

public class Warning extends SipHeader
{
  static final char[] SPACE_TAB = new char[] { ' ', '\t' };
  /**
   * -1 marks an unset code; parse only accepts values from 0 to 999.
   */
  int code=-1;
  String agent;
  String text;

  public Warning()
  {
    super("Warning");
  }

  public Warning(int code, String agent, String text)
  {
    super("Warning");
    this.code = code;
    this.agent = agent;
    this.text = text;

    lock();
  }

  public Warning(String value) throws SipException
  {
    super("Warning");
    parse(this, new ParseState(value));
    // parse locks the header at its end, so readOnly is reset here to leave a header built from
    // text open to the setters.
    readOnly = false;
  }

  public int getCode()
  {
    return code;
  }

  public String getAgent()
  {
    return agent;
  }

  public String getText()
  {
    return text;
  }

  public void setCode(int code) throws SipException
  {
    change();
    this.code = code;
  }

  public void setAgent(String agent) throws SipException
  {
    change();
    this.agent = agent;
  }

  public void setText(String text) throws SipException
  {
    change();
    this.text = text;
  }

  //methods--------------------------------------------------
  static public Warning parse(String value) throws SipException
  {
    return parse(new ParseState(value));
  }

  static public Warning parse(ParseState ps) throws SipException
  {
    return parse(new Warning(), ps);
  }

  static public Warning parse(Warning h, ParseState ps) throws SipException
  {
  //return empty value for 'Warning' , not generate error
    ps.skipHeader("Warning");
    ps.skipSpaces();
    // An empty body gives null instead of an error.
    if (ps.isEOL()) //empty header
      return null;

  //  Warning = value *(COMMA value)
  //  value = warn-code SP warn-agent SP warn-text
  //  warn-code = 3DIGIT
  //  warn-agent = hostport / pseudonym
  //  warn-text = quoted-string
  //  pseudonym = token
    int ix = ps.indexFirstOf(SPACE_TAB);
    if (ix == -1)
      throw new SipException("'Warning' can't find space after digit code, " +ps.toDebugString());

    String strCode = ps.substring(ps.pos, ix).trim();
    ps.pos = ix+1;

    try {
      h.code = Integer.parseInt(strCode);
    }
    catch(NumberFormatException  e) {
      throw new SipException("'warning' expected number, " +ps.toDebugString());
    }

    // Integer.parseInt accepts a sign, so this range check is what rejects values such as "-5" or
    // "1234".
    if (h.code < 0 || h.code > 999)
      throw new SipException("warning code must be in range 0..999, not: "+h.code);

    //agent
    ps.pos = ix;
    ps.skipSpaces();
    ix = ps.indexFirstOf(SPACE_TAB);
    if (ix==-1)
      throw new SipException("'warning' no SP after code," + ps.toDebugString());

    h.agent = ps.substring(ps.pos, ix);
    ps.pos = ix+1;
    ps.skipSpaces();

    if (! ps.isChar('"'))
      throw new SipException("'warning' can't find the first \", " + ps.toDebugString());

    //position of the opening quote
    int start = ps.pos;
    ix = start;
    while (true)
    {
      // A closing quote preceded by a backslash is treated as escaped and the search goes on; for
      // "a \"b\" c" the stored text is a \"b\" c with the backslashes kept.
      ix = ps.indexOf('"', ix + 1);

      if (ix == -1)
        throw new SipException("'warning' can't find the second \", " + ps.toDebugString());

      if (ps.charAt(ix-1)!='\\')
        break;
    }

    // The stored text excludes the quotes and generateBody adds them back, so the body 301 proxy1
    // "Moved" is written out as the same string.
    h.text = ps.substring(start + 1, ix); //without quotas
    ps.pos = ix + 1;
    ps.skipSpaces();

    h.lock();

    return h;
  }

  public String generateBody()
  {
    return Integer.toString(code) + ' ' + agent + " \"" + text + '"';
  }

  public boolean equals(Object o)
  {
    if (!(o instanceof Warning))
      return false;

    Warning other = (Warning) o;

    // Both agent and text are compared by value, so two warnings with the same three fields are
    // equal, matching hashCode's combination of code, agent and text.
    return code == other.code && agent.equals(other.agent) && text.equals(other.text);
  }

  public int hashCode()
  {
    int result = code;
    result = result*29 + (agent!=null? agent.hashCode() : 0);
    result = result*29 + (text!=null? text.hashCode() : 0);

    return result;
  }

}
