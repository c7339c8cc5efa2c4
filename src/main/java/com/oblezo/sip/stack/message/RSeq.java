/*
 * Models the RSeq header, a single number that is either parsed from the rest of the header line
 * or given to the constructor, and written back in decimal.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/** RSeq header (RFC 3262): sequence number of a reliable provisional response */
public class RSeq extends SipHeader
{
  long sequenceNumber;

  //public constructor---------------------------------------
  public RSeq()
  {
    super("RSeq");
  }

  public RSeq(long sequenceNumber)
  {
    super("RSeq");
    this.sequenceNumber = sequenceNumber;
  }

  public long getSequenceNumber()
  {
    return sequenceNumber;
  }

  //methods--------------------------------------------------
  public static RSeq parse(ParseState ps) throws SipException
  {
    RSeq rseq = new RSeq();
    ps.skipHeader("RSeq");
    // Surrounding spaces are trimmed, so " 12 " parses to 12. Anything else after the number makes
    // parseLong fail and raises SipException.
    String value = ps.substring(ps.pos).trim();
    try
    {
      rseq.sequenceNumber = Long.parseLong(value);
    }
    catch (NumberFormatException e)
    {
      throw new SipException("Bad RSeq: " + value);
    }
    ps.pos = ps.length();
    rseq.lock();
    return rseq;
  }

  public String generateBody()
  {
    return Long.toString(sequenceNumber);
  }

  public boolean equals(Object o)
  {
    if (! (o instanceof RSeq))
      return false;

    return sequenceNumber == ((RSeq) o).sequenceNumber;
  }

  public int hashCode()
  {
    // Uses only the low 32 bits; equal numbers give equal hashes, which matches equals.
    return (int) sequenceNumber;
  }

}
