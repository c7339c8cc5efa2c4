package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.auth.Challenge;

import java.util.ArrayList;

public class WWWAuthenticate extends SipHeader
{
  Challenge challenge;

  public WWWAuthenticate()
  {
    super("WWW-Authenticate");
  }

  public WWWAuthenticate(Challenge challenge)
  {
    super("WWW-Authenticate");
    this.challenge = challenge;
  }

  public WWWAuthenticate(String value) throws SipException
  {
    super("WWW-Authenticate");
    parse(this, new ParseState(value), null);
    readOnly = false;
  }

  public Challenge getChallenge()
  {
    return challenge;
  }

  public void setChallenge(Challenge challenge)
  {
    this.challenge = challenge;
  }

  public String getScheme()
  {
    return challenge.getScheme();
  }

  static public WWWAuthenticate parse(ParseState ps, String prevScheme)
      throws SipException
  {
    return parse(new WWWAuthenticate(), ps, prevScheme);
  }

  static public WWWAuthenticate parse(WWWAuthenticate header, ParseState ps, String prevScheme)
      throws SipException
  {
    //challenge   =  ("Proxy-Authenticate" / "WWW-Authenticate")
    //               HCOLON challenge

    //challenge  =  ("Digest" LWS digest-cln *(COMMA digest-cln))
    //               / other-challenge

    // other-challenge   =  auth-scheme LWS auth-param
    //                *(COMMA auth-param)

    //auth-param        =  auth-param-name EQUAL
    //                     ( token / quoted-string )
    //auth-param-name   =  token

    //digest-cln        =  realm / domain / nonce
    //*
    // opaque / stale / algorithm / qop-options
    // / auth-param
    //   realm             =  "realm" EQUAL realm-value
    // realm-value       =  quoted-string
    // domain            =  "domain" EQUAL LDQUOT URI
    //                         *( 1*SP URI ) RDQUOT
    // URI               =  absoluteURI / abs-path
    // nonce             =  "nonce" EQUAL nonce-value
    // nonce-value       =  quoted-string
    // opaque            =  "opaque" EQUAL quoted-string
    // stale             =  "stale" EQUAL ( "true" / "false" )
    // algorithm         =  "algorithm" EQUAL ( "MD5" / "MD5-sess"
    //                          / token )
    // qop-options       =  "qop" EQUAL LDQUOT qop-value
    //                         *("," qop-value) RDQUOT
    // qop-value         =  "auth" / "auth-int" /  token

    ps.skipSpaces();
    if (ps.isEOL())
      return null;


    if (prevScheme == null) //at string begin
      ps.skipHeader("WWW-Authenticate");

    header.challenge = Challenge.parse(ps, prevScheme);

    return header;
  }

  //methods--------------------------------------------------
  public String generateBody()
  {
    return challenge.generateBody();
  }

  public boolean equals(Object o)
  {
    if (o == null || !(o instanceof WWWAuthenticate))
      return false;

    WWWAuthenticate other = (WWWAuthenticate) o;
    return challenge.equals(other.challenge);
  }

  public int hashCode()
  {
    return challenge != null ? challenge.hashCode() : 0;
  }

  public Object clone()
  {
    WWWAuthenticate wwwAuth = (WWWAuthenticate) super.clone();
    wwwAuth.challenge = (Challenge) challenge.clone();
    return wwwAuth;
  }

  static Object convert(Object value) throws SipException
  {
    if (value == null)
      return null;

    if (value instanceof WWWAuthenticate)
      return value;

    WWWAuthenticate a;
    Object result = null;
    if (value instanceof SipHeader)
    {
      ParseState ps = new ParseState( ( (SipHeader) value).getBody());
      String prevScheme = null;
      while (true)
      {
        a = parse(ps, prevScheme);
        if (a == null)
          break;
        prevScheme = a.getScheme();
        if (result==null)
          result = a;
        else if (result instanceof ArrayList)
          ((ArrayList) result).add(a);
        else
        {
          ArrayList<Object> newList = new ArrayList<Object>();
          newList.add(result);
          newList.add(a);
          result = newList;
        }

        if (! ps.skipChar(','))
          break;
      }

      return result;
    }

    //else ArrayList
    ArrayList list = (ArrayList) value;

    for (int i = 0; i < list.size(); ++i)
    {
      Object ar = list.get(i);
      if (! (ar instanceof WWWAuthenticate))
      {
        ParseState ps = new ParseState( ( (SipHeader) ar).getBody());
        a = parse(ps, null);
        String prevScheme = a.getScheme();
        list.set(i, a);

        while (ps.skipChar(','))
        {
          a = parse(ps, prevScheme);
          if (a == null)
            break;
          prevScheme = a.getScheme();
          list.add(i + 1, a);
          ++i;
        }
      }
    }
    return value;
  }

}
