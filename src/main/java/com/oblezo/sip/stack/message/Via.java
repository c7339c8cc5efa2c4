/*
 * Represents one Via header value: the protocol version and transport, the host and optional port,
 * plus the inherited parameters (branch, maddr, received, rport, ttl). Text is turned into fields
 * by parse, which then locks the object, and generateBody turns the fields back into text. Setters
 * call change() before writing a field. Parameter accessors delegate to the inherited parameter
 * methods. A port of -1 means none was given; getters and equals then treat it as 5060.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

public class Via extends SipHeaderWithParam
{
  private static final int DEFAULT_PORT = 5060;
  private static final String DEFAULT_TRANSPORT = "UDP";
  private static final String DEFAULT_VERSION = "2.0";

  private static final char[] SPACE_TAB = new char[]{' ', '\t'};
  /**
   * Contains ':' so the host stops before a port, while PORT_END_DELIMITERS omits it.
   */
  private static final char[] HOST_END_DELIMITERS = new char[]{' ', '\t',':',';', ',', '('};
  private static final char[] PORT_END_DELIMITERS = new char[]{' ', '\t',';', ',', '('};

  String protocolVersion = DEFAULT_VERSION;
  String transport = DEFAULT_TRANSPORT;
  String host = null;
  /**
   * -1 marks no explicit port, so generateBody writes no ":port".
   */
  int port = -1;

  // ipv4Address / IPv6reference
  // via Parm
  //HCOLON 1*((ttl / maddr / received / rport / branch / other)

  //Public constructor---------------------------------------
  public Via()
  {
    super("Via");
  }

  public Via(String value) throws SipException
  {
    super("Via");
    parse(this, new ParseState(value));
    // parse ends with lock(); resetting readOnly keeps a Via built from a string editable through
    // the setters.
    readOnly = false;
  }

  public Via(String transport, String host, int port)
  {
    super("Via");
    this.transport = transport;
    this.host = host;
    this.port = port;

  }

  //read attribute methods-------------------------------------
  public String getProtocolVersion()
  {
    return protocolVersion;
  }

  public String getTransport()
  {
    return transport;
  }

  public String getHost()
  {
    return host;
  }

  public int getPort()
  {
    // A port of 0 or below reads as 5060; for example "SIP/2.0/UDP h" parses to port -1 and
    // returns 5060.
    return port > 0 ? port : DEFAULT_PORT;
  }

  public boolean isDefaultPort()
  {
    // An explicit 5060 also counts as default, so true for -1, 0 and 5060.
    return port<=0 || port==DEFAULT_PORT;
  }

  public String getBranch()
  {
    return getParameter("branch");
  }

  public String getMAddr()
  {
    return getParameter("maddr");
  }

  public String getReceived()
  {
    return  getParameter("received");
  }

  public boolean hasRPortWithoutValue()
  {
    if (!hasParameter("rport"))
      return false;

    // A null value is what setRPort() stores, so this is true after that call.
    String strRPort = getParameter("rport");
    return strRPort == null || strRPort.length() == 0;
  }

  public int getRPort()
  {
    String strRPort = getParameter("rport");
    if (strRPort == null || strRPort.length() == 0)
      return -1;

    // An unparseable value leaves -1 because the exception is swallowed.
    int rport = -1;
    try
    {
      rport = Integer.parseInt(strRPort);
    }
    catch (Throwable e)
    {
    }

    return rport;
  }

  public int getTTL()
  {
    String strTTL = getParameter("ttl");
    // Only null is checked here; an empty value fails parseInt and also yields -1.
    if (strTTL == null)
      return -1;

    int ttl = -1;
    try
    {
      ttl = Integer.parseInt(strTTL);
    }
    catch (Throwable e)
    {
    }
    return ttl;
  }

  public boolean hasPort()
  {
    // Unlike getPort, this is false for 0 as well as -1.
    return port > 0;
  }

  public boolean hasBranch()
  {
    return hasParameter("branch");
  }

  public boolean hasMAddr()
  {
    return hasParameter("maddr");
  }

  public boolean hasReceived()
  {
    return  hasParameter("received");
  }

  public boolean hasRPort()
  {
    return hasParameter("rport");
  }

  public boolean hasTTL()
  {
    return  hasParameter("ttl");
  }

  //change attribute-------------------------------------------
  public void setProtocolVersion(String protocolVersion) throws SipException
  {
    change();
    this.protocolVersion = protocolVersion;
  }

  public void setTransport(String transport) throws SipException
  {
    change();
    this.transport = transport;
  }

  public void setHost(String host) throws SipException
  {
    change();
    this.host = host;
  }

  public void setPort(int port) throws SipException
  {
    change();
    this.port = port;
  }

  public void setBranch(String branch) throws SipException
  {
    setParameter("branch", branch);
  }

  public void setMAddr(String mAddr) throws SipException
  {
    setParameter("maddr", mAddr);
  }

  public void setReceived(String received) throws SipException
  {
    setParameter("received", received);
  }

  public void setRPort(int port) throws SipException
  {
    setParameter("rport", Integer.toString(port));
  }

  public void setRPort() throws SipException
  {
    // Stores rport with a null value, which hasRPortWithoutValue then reports.
    setParameter("rport", null);
  }

  public void setTTL(int ttl) throws SipException
  {
    setParameter("ttl",  Integer.toString(ttl));
  }

  public void removePort() throws SipException
  {
    change();
    port = -1;
  }

  public void removeBranch() throws SipException
  {
    removeParameter("branch");
  }

  public void removeMAddr() throws SipException
  {
    removeParameter("maddr");
  }

  public void removeReceived() throws SipException
  {
    removeParameter("received");
  }

  public void removeTTL() throws SipException
  {
    removeParameter("ttl");
  }

  //public methods
  public boolean equals(Object o)
  {
    if (!(o instanceof Via))
      return false;

    Via other = (Via) o;
    if (!protocolVersion.equals(other.protocolVersion))
      return false;

    if (!transport.equals(other.transport))
      return false;

    // Null-safe host comparison: two null hosts are equal.
    if (!(host != null ? host.equals(other.host) : other.host == null))
      return false;

    //check port on default value
    int portDef = port!=-1? port : DEFAULT_PORT;
    int otherPortDef = other.port!=-1? other.port : DEFAULT_PORT;

    // Both sides map -1 to 5060, so a Via with port -1 equals one with an explicit 5060 when all
    // else matches.
    if (portDef != otherPortDef )
      return false;

    // Runs only once every sent-by field matches.
    return areParametersEquals(other);
  }

  public int hashCode()
  {
    int result = super.hashCode();
    result = result*29 + protocolVersion.hashCode();
    result = result*29 + transport.hashCode();
    result = result*29 + (host!=null? host.hashCode() : 0);
    result = result*29 + port;
    return result;
  }

  //parse methods-------------------------------------------------------------------
  public static Via parse(SipHeader header) throws SipException
  {
    return parse(new ParseState(header.getBody()));
  }

  public static Via parse(String value) throws SipException
  {
    return parse(new ParseState(value));
  }

  public static Via parse(ParseState ps) throws SipException
  {
    return parse(new Via(), ps);
  }

  public static Via parse(Via via, ParseState ps) throws SipException
  {
    //Via  =  ( "Via" / "v" ) HCOLON via-parm *(COMMA via-parm)

    // sent-protocol  =  protocol-name SLASH protocol-version  SLASH transport

    ps.skipHeader("Via", "v");
    // A body empty after the header name yields null, not a Via.
    if (ps.isEOL())
      return null;

    // Finds "SIP" case-insensitively anywhere ahead and jumps past its three characters.
    int ix = ps.indexOfIgnoreCase("SIP");
    if (ix == -1)
      throw new SipException("Bad Via: expected 'SIP', not:" + ps);
    ps.pos = ix + 3;

    ps.skipSpaces();
    // The first slash ends the protocol name; the version lies between it and the second slash and
    // is trimmed.
    ix = ps.indexOf('/');
    if (ix == -1)
      throw new SipException("Bad Via: search 1st slash after SIP, " + ps);
    ps.pos = ix + 1;
    ps.skipSpaces();

    ix = ps.indexOf('/');
    if (ix == -1)
      throw new SipException("Bad Via: search 2nd slash after SIP, " + ps);
    via.protocolVersion = ps.substring(ps.pos, ix).trim();
    ps.pos = ix + 1;
    ps.skipSpaces();

    //get transport
    ix = ps.indexFirstOf(SPACE_TAB);
    // token    =  1*(alphanum / "-" / "." / "!" / "%" / "*" / "_" / "+" / "`" / "'" / "~" )
    if (ix == -1)
      throw new SipException("BAD Via: after 'SIP/2.0/XXX must be space or tab, " + ps);

    // The transport runs to the next space or tab; "SIP/2.0/UDP host" gives version "2.0" and
    // transport "UDP".
    via.transport = ps.substring(ps.pos, ix).trim();
    ps.pos = ix + 1;
    ps.skipSpaces();

    //get host
    int hostStart = ps.pos;
    // For a bracketed IPv6 host, the delimiter search starts at ']' so inner colons are not taken
    // as the port colon. Position is reset to hostStart so the host keeps its brackets:
    // "[::1]:5070" gives host "[::1]" and port 5070.
    if (ps.isChar('['))
    {
      int ixClose = ps.indexOf(']');
      if (ixClose != -1)
        ps.pos = ixClose;
    }
    ix = ps.indexFirstOf(HOST_END_DELIMITERS);
    ps.pos = hostStart;
    // A delimiter right at the start means an empty host, which is rejected.
    if (ix==ps.pos)
      throw new SipException("Bad Via: can't get host, " + ps);

    // No delimiter means the host runs to the end of the text.
    if (ix == -1)
    {
      via.host = ps.substring(ps.pos);
      ps.pos = ps.length();
    }
    else
    {
      via.host = ps.substring(ps.pos, ix);
      ps.pos = ix;
    }

    //get port
    if (ps.isChar(':'))
    {
      // A colon at the end of the text leaves port at -1.
      ++ps.pos;
      if (!ps.isEOL())
      {
        String strPort;
        int ixPort = ps.indexFirstOf(PORT_END_DELIMITERS);
        if (ixPort==-1)
        {
          strPort = ps.substring(ps.pos);
          ps.pos=ps.length();
        }
        else
        {
          strPort = ps.substring(ps.pos, ixPort);
          ps.pos = ixPort;
        }
        try
        {
          via.port = Integer.parseInt(strPort);
        }
        catch (NumberFormatException e)
        {
          // A non-numeric port, such as "h:abc", is turned into SipException.
          throw new SipException("Bad Via: wrong port format " + strPort);
        }
      }
    }

    // Parameters are read from where the host or port ended; the Via is locked only after all
    // fields are set.
    via.parseParameters(ps, false);
    via.lock();
    return via;
  }

  public String generateBody()
  {
    StringBuilder sb = new StringBuilder();
    // Always writes "SIP" as protocol name, whatever case was parsed.
    sb.append("SIP/").append(protocolVersion).append('/').append(transport);
    sb.append(' ');

    sb.append(host);
    if (port!=-1)
      sb.append(':').append(this.port);
    writeParameters(sb);
    // trim drops any trailing space, for example when the host is empty.
    return sb.toString().trim();
  }
}
