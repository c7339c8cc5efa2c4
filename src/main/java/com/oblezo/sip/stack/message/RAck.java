/*
 * Models the RAck header, which carries an RSeq number, a CSeq number and a method. It is either
 * built from an RSeq and CSeq pair or parsed from a header line. generateBody writes the three
 * fields back, separated by spaces, and equals compares all three.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

import java.util.StringTokenizer;

/** RAck header (RFC 3262): <code>&lt;rseq&gt; &lt;cseq&gt; &lt;METHOD&gt;</code> */
public class RAck extends SipHeader
{
  long rSequenceNumber;
  long cSequenceNumber;
  String method;

  //public constructor---------------------------------------
  public RAck()
  {
    super("RAck");
  }

  /** Acknowledges the reliable provisional response carrying rseq and cseq */
  public RAck(RSeq rseq, CSeq cseq)
  {
    super("RAck");
    this.rSequenceNumber = rseq.getSequenceNumber();
    this.cSequenceNumber = cseq.getSequenceNumber();
    this.method = cseq.getMethod();
  }

  public long getRSequenceNumber()
  {
    return rSequenceNumber;
  }

  //methods--------------------------------------------------
  public static RAck parse(ParseState ps) throws SipException
  {
    RAck rack = new RAck();
    ps.skipHeader("RAck");
    StringTokenizer tok = new StringTokenizer(ps.substring(ps.pos));
    // Exactly three whitespace-separated tokens must follow the header name. For example, "1 314
    // INVITE" passes, while a missing method or any extra word throws.
    if (tok.countTokens() != 3)
      throw new SipException("Bad RAck: " + ps.toDebugString());
    try
    {
      rack.rSequenceNumber = Long.parseLong(tok.nextToken());
      rack.cSequenceNumber = Long.parseLong(tok.nextToken());
    }
    catch (NumberFormatException e)
    {
      throw new SipException("Bad RAck number: " + ps.toDebugString());
    }
    rack.method = tok.nextToken();
    // The rest of the line is consumed here, because the tokenizer worked on a copy and did not
    // move the parse position.
    ps.pos = ps.length();
    rack.lock();
    return rack;
  }

  public String generateBody()
  {
    return rSequenceNumber + " " + cSequenceNumber + " " + method;
  }

  public boolean equals(Object o)
  {
    if (! (o instanceof RAck))
      return false;

    RAck other = (RAck) o;
    return rSequenceNumber == other.rSequenceNumber
        && cSequenceNumber == other.cSequenceNumber
        && method.equals(other.method);
  }

  public int hashCode()
  {
    // Only the low 32 bits of each number count, and the method is left out. For example, rseq 1
    // and cseq 314 hash to 29 + 314 = 343, and equal headers still hash alike.
    return (int) rSequenceNumber * 29 + (int) cSequenceNumber;
  }

}
