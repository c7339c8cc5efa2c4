/*
 * Parses, prints and compares the CSeq header, which is a sequence number followed by a method
 * name. parse splits the line at the first space or tab after the number and takes the rest of the
 * line as the method. It then marks the line consumed and locks the header. equals needs both the
 * number and the method to match.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/** CSeq header: <code>&lt;sequence number&gt; &lt;METHOD&gt;</code> */
public class CSeq extends SipHeader
{
  /**
   * Separators between the number and the method. Only the first one found after the number is
   * used.
   */
  static final char[] SPACE_TAB = new char[] {' ','\t'};

  long sequenceNumber;
  String method;

  //public constructor---------------------------------------
  public CSeq()
  {
    super("CSeq");
  }

  public CSeq(long sequenceNumber, String method)
  {
    super("CSeq");
    this.sequenceNumber = sequenceNumber;
    this.method = method;
  }

  //access methods-------------------------------------------
  public long getSequenceNumber()
  {
    return sequenceNumber;
  }

  public String getMethod()
  {
    return method;
  }

  //methods--------------------------------------------------
  public static CSeq parse(ParseState ps) throws SipException
  {
    CSeq cseq = new CSeq();
    ps.skipHeader("CSeq");
    ps.skipSpaces();

    // For "42 INVITE" the scan from pos finds the space at 2, so the number text is "42". A line
    // with no whitespace after the number is rejected as having no method.
    int ix = ps.indexFirstOf(SPACE_TAB);
    if (ix == -1)
      throw new SipException("Bad CSeq, no method: " + ps.toDebugString());
    try
    {
      cseq.sequenceNumber = Long.parseLong(ps.substring(ps.pos, ix));
    }
    catch (NumberFormatException e)
    {
      throw new SipException("Bad CSeq number: " + ps.toDebugString());
    }
    ps.pos = ix;
    ps.skipSpaces();
    // trim drops trailing whitespace, so "42 INVITE  " gives "INVITE". Nothing left after the
    // number means no method.
    cseq.method = ps.substring(ps.pos).trim();
    if (cseq.method.length() == 0)
      throw new SipException("Bad CSeq, no method: " + ps.toDebugString());
    // Marks the whole line as read, so no later parser sees the method again.
    ps.pos = ps.length();

    cseq.lock();
    return cseq;
  }

  public String generateBody()
  {
    return sequenceNumber + " " + method;
  }

  public boolean equals(Object o)
  {
    if (! (o instanceof CSeq))
      return false;

    CSeq other = (CSeq) o;
    return sequenceNumber == other.sequenceNumber && method.equals(other.method);
  }

  public int hashCode()
  {
    // The long is cast to int before multiplying, so only the low 32 bits of the number reach the
    // hash.
    return (int) sequenceNumber * 29 + (method != null ? method.hashCode() : 0);
  }

}
