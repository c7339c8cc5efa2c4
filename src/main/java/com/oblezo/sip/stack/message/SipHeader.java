/*
 * Holds the base SIP header: a name, kept in its canonical spelling when it is recognized, and a
 * body string that is either supplied directly or produced by a subclass and then cached. Static
 * helpers map full or single-letter compact names, in any letter case, to the canonical constants.
 * parse then sends a canonical name to the typed header class that reads one value from a
 * ParseState, and convert uses parse to replace raw headers with typed ones, splitting
 * comma-separated values as it goes. A header becomes read-only once it is locked or once getBody
 * caches its body, and after that change() throws.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.SimpleTimeZone;

/**
 * The public two-argument constructor builds a plain name-and-text holder and locks it at once.
 * Subclasses use the protected constructor instead: they start writable with a null body and
 * supply their text through generateBody. Cloneable is implemented so that clone can hand back a
 * writable copy.
 */
public class SipHeader
    implements Cloneable {
  /**
   * These are the canonical spellings. getNormalizedNameOrNull returns these exact constants, and
   * parse, getEmptyArray, isBasicHeader and isConcatHeader compare names against them
   * case-sensitively, so a name must pass through normalization before it reaches those methods.
   */
  public final static String ACCEPT = "Accept";
  public final static String ACCEPT_CONTACT = "Accept-Contact";
  public final static String ACCEPT_ENCODING = "Accept-Encoding";
  public final static String ACCEPT_LANGUAGE = "Accept-Language";
  public final static String ALERT_INFO = "Alert-Info";
  public final static String ALLOW = "Allow";
  public final static String ALLOW_EVENTS = "Allow-Events";
  public final static String AUTHORIZATION = "Authorization";
  public final static String CALL_ID = "Call-ID";
  public final static String CALL_INFO = "Call-Info";
  public final static String CONTACT = "Contact";
  public final static String CONTENT_DISPOSITION = "Content-Disposition";
  public final static String CONTENT_ENCODING = "Content-Encoding";
  public final static String CONTENT_LANGUAGE = "Content-Language";
  public final static String CONTENT_LENGTH = "Content-Length";
  public final static String CONTENT_TYPE = "Content-Type";
  public final static String CSEQ = "CSeq";
  public final static String DATE = "Date";
  public final static String DIVERSION = "Diversion";
  public final static String ENCRYPTION = "Encryption";
  public final static String ERROR_INFO = "Error-Info";
  public final static String EVENT = "Event";
  public final static String EXPIRES = "Expires";
  public final static String FROM = "From";
  public final static String HISTORY_INFO = "History-Info";
  public final static String IN_REPLY_TO = "In-Reply-To";
  public final static String MAX_FORWARDS = "Max-Forwards";
  public final static String MIME_VERSION = "MIME-Version";
  public final static String MIN_EXPIRES = "Min-Expires";
  public final static String MIN_SESSION_EXPIRES = "Min-SE";
  public final static String ORGANIZATION = "Organization";
  public final static String PATH = "Path";
  public final static String PRIORITY = "Priority";
  public final static String PRIVACY = "Privacy";
  public final static String PROXY_AUTHENTICATE = "Proxy-Authenticate";
  public final static String PROXY_AUTHORIZATION = "Proxy-Authorization";
  public final static String PROXY_REQUIRE = "Proxy-Require";
  public final static String P_ASSERTED_IDENTITY = "P-Asserted-Identity";
  public final static String P_PREFERRED_IDENTITY = "P-Preferred-Identity";
  public final static String RACK = "RAck";
  public final static String REASON = "Reason";
  public final static String RECORD_ROUTE = "Record-Route";
  public final static String REFERRED_BY = "Referred-By";
  public final static String REFER_TO = "Refer-To";
  public final static String REJECT_CONTACT = "Reject-Contact";
  public final static String REPLACES = "Replaces";
  public final static String REQUEST_DISPOSITION = "Request-Disposition";
  public final static String REQUIRE = "Require";
  public final static String RESPONSE_KEY = "Response-Key";
  public final static String RETRY_AFTER = "Retry-After";
  public final static String ROUTE = "Route";
  public final static String RSEQ = "RSeq";
  public final static String SERVER = "Server";
  public final static String SESSION_EXPIRES = "Session-Expires";
  public final static String SUBJECT = "Subject";
  public final static String SUBSCRIPTION_STATE = "Subscription-State";
  public final static String SUPPORTED = "Supported";
  public final static String TIMESTAMP = "Timestamp";
  public final static String TO = "To";
  public final static String UNSUPPORTED = "Unsupported";
  public final static String USER_AGENT = "User-Agent";
  public final static String VIA = "Via";
  public final static String WARNING = "Warning";
  public final static String WWW_AUTHENTICATE = "WWW-Authenticate";

  /**
   * Returns the canonical constant when the key is recognized, otherwise the key lowercased. For
   * example, "v" becomes "Via" and "X-Custom" becomes "x-custom". A null key reaches
   * key.toLowerCase() and throws NullPointerException, while an empty key comes back as "".
   */
  public static String getNormalizedName(String key) {
    String normalizedName = getNormalizedNameOrNull(key);
    return normalizedName != null ? normalizedName : key.toLowerCase();
  }

  /**
   * Matches full names case-insensitively and single-letter compact forms in either case, and
   * returns null for null, empty or unknown keys. The switch on the first character, followed by a
   * switch on length where one exists, narrows each lookup to at most a handful of full
   * comparisons against fixed spellings.
   */
  public static String getNormalizedNameOrNull(String key) {
    if (key != null && key.length() != 0) {
      switch (key.charAt(0)) {
        case 'A':
        case 'a':
          // Within a letter the key length picks the candidates. For example, "Accept-Encoding"
          // and "Accept-Language" both have 15 characters, so both are tried in that branch.
          switch (key.length()) {
            // A one-character key is a compact form and is accepted without comparing the letter
            // again, because the outer switch has already matched it. For example, "a" or "A"
            // yields Accept-Contact.
            case 1:
              return (SipHeader.ACCEPT_CONTACT);
            case 5:
              if (equals(key, "allow", "ALLOW")) {
                return (SipHeader.ALLOW);
              }
              break;
            case 6:
              if (equals(key, "accept", "ACCEPT")) {
                return (SipHeader.ACCEPT);
              }
              break;
            case 10:
              if (equals(key, "alert-info", "ALERT-INFO")) {
                return (SipHeader.ALERT_INFO);
              }
              break;
            case 12:
              if (equals(key, "allow-events", "ALLOW-EVENTS")) {
                return (SipHeader.ALLOW_EVENTS);
              }
              break;
            case 13:
              if (equals(key, "authorization", "AUTHORIZATION")) {
                return (SipHeader.AUTHORIZATION);
              }
              break;
            case 14:
              if (equals(key, "accept-contact", "ACCEPT-CONTACT")) {
                return (SipHeader.ACCEPT_CONTACT);
              }
              break;
            case 15:
              if (equals(key, "accept-encoding", "ACCEPT-ENCODING")) {
                return (SipHeader.ACCEPT_ENCODING);
              }
              if (equals(key, "accept-language", "ACCEPT-LANGUAGE")) {
                return (SipHeader.ACCEPT_LANGUAGE);
              }
              break;
          }
          break;
        case 'B':
        case 'b':
          // Letters that have only a compact form check the length alone. Any longer key starting
          // with 'b' falls out to null.
          if (key.length() == 1) {
            return (SipHeader.REFERRED_BY);
          }
          break;
        case 'C':
        case 'c':
          switch (key.length()) {
            case 1:
              return (SipHeader.CONTENT_TYPE);
            case 4:
              if (equals(key, "cseq", "CSEQ")) {
                return (SipHeader.CSEQ);
              }
              break;
            case 7:
              if (equals(key, "call-id", "CALL-ID")) {
                return (SipHeader.CALL_ID);
              }
              if (equals(key, "contact", "CONTACT")) {
                return (SipHeader.CONTACT);
              }
              break;
            case 9:
              if (equals(key, "call-info", "CALL-INFO")) {
                return (SipHeader.CALL_INFO);
              }
              break;
            case 12:
              if (equals(key, "content-type", "CONTENT-TYPE")) {
                return (SipHeader.CONTENT_TYPE);
              }
              break;
            case 14:
              if (equals(key, "content-length", "CONTENT-LENGTH")) {
                return (SipHeader.CONTENT_LENGTH);
              }
              break;
            case 16:
              if (equals(key, "content-encoding", "CONTENT-ENCODING")) {
                return (SipHeader.CONTENT_ENCODING);
              }
              if (equals(key, "content-language", "CONTENT-LANGUAGE")) {
                return (SipHeader.CONTENT_LANGUAGE);
              }
              break;
            case 19:
              if (equals(key, "content-disposition", "CONTENT-DISPOSITION")) {
                return (SipHeader.CONTENT_DISPOSITION);
              }
            // The length-19 branch falls through into default, which only breaks, so an unmatched
            // 19-character key still ends at null.
            default:
              break;
          }
          break;
        case 'D':
        case 'd':
          switch (key.length()) {
            case 1:
              return (SipHeader.REQUEST_DISPOSITION);
            case 4:
              if (equals(key, "date", "DATE")) {
                return (SipHeader.DATE);
              }
              break;
            case 9:
              if (equals(key, "diversion", "DIVERSION")) {
                return (SipHeader.DIVERSION);
              }
              break;
            default:
              break;
          }
          break;
        case 'E':
        case 'e':
          switch (key.length()) {
            case 1:
              return (SipHeader.CONTENT_ENCODING);
            case 5:
              if (equals(key, "event", "EVENT")) {
                return (SipHeader.EVENT);
              }
              break;
            case 7:
              if (equals(key, "expires", "EXPIRES")) {
                return (SipHeader.EXPIRES);
              }
              break;
            case 10:
              if (equals(key, "encryption", "ENCRYPTION")) {
                return (SipHeader.ENCRYPTION);
              }
              if (equals(key, "error-info", "ERROR-INFO")) {
                return (SipHeader.ERROR_INFO);
              }
              break;
            default:
              break;
          }
          break;
        case 'F':
        case 'f':
          // Both "f" and a case-insensitive "from" yield From. Other keys beginning with 'f' end
          // at null.
          if (key.length() == 1 || equals(key, "from", "FROM")) {
            return (SipHeader.FROM);
          }
          break;
        case 'H':
        case 'h':
          // There is no length switch here, and none is needed, because the helper equals rejects
          // any key whose length differs from the spelling it is compared with.
          if (equals(key, "history-info", "HISTORY-INFO")) {
            return (SipHeader.HISTORY_INFO);
          }
          break;
        case 'I':
        case 'i':
          // The compact check must run before the full comparison: "i" alone maps to Call-ID, not
          // to anything spelled with 'i'.
          if (key.length() == 1) {
            return (SipHeader.CALL_ID);
          }
          if (equals(key, "in-reply-to", "IN-REPLY-TO")) {
            return (SipHeader.IN_REPLY_TO);
          }
          break;
        case 'J':
        case 'j':
          if (key.length() == 1) {
            return (SipHeader.REJECT_CONTACT);
          }
          break;
        case 'K':
        case 'k':
          if (key.length() == 1) {
            return (SipHeader.SUPPORTED);
          }
          break;
        case 'L':
        case 'l':
          if (key.length() == 1) {
            return (SipHeader.CONTENT_LENGTH);
          }
          break;
        case 'M':
        case 'm':
          // Under 'm', "m" is the compact form of Contact. The full names are then tried in order,
          // and the first exact case-insensitive match wins.
          if (key.length() == 1) {
            return (SipHeader.CONTACT);
          }
          if (equals(key, "max-forwards", "MAX-FORWARDS")) {
            return (SipHeader.MAX_FORWARDS);
          }
          if (equals(key, "mime-version", "MIME-VERSION")) {
            return (SipHeader.MIME_VERSION);
          }
          if (equals(key, "min-expires", "MIN-EXPIRES")) {
            return (SipHeader.MIN_EXPIRES);
          }
          if (equals(key, "min-se", "MIN-SE")) {
            return (SipHeader.MIN_SESSION_EXPIRES);
          }
          break;
        case 'O':
        case 'o':
          if (key.length() == 1) {
            return (SipHeader.EVENT);
          }
          if (equals(key, "organization", "ORGANIZATION")) {
            return (SipHeader.ORGANIZATION);
          }
          break;
        case 'P':
        case 'p':
          switch (key.length()) {
            case 4:
              if (equals(key, "path", "PATH")) {
                return (SipHeader.PATH);
              }
              break;
            case 7:
              if (equals(key, "privacy", "PRIVACY")) {
                return (SipHeader.PRIVACY);
              }
              break;
            case 8:
              if (equals(key, "priority", "PRIORITY")) {
                return (SipHeader.PRIORITY);
              }
              break;
            case 13:
              if (equals(key, "proxy-require", "PROXY-REQUIRE")) {
                return (SipHeader.PROXY_REQUIRE);
              }
              break;
            case 18:
              if (equals(key, "proxy-authenticate", "PROXY-AUTHENTICATE")) {
                return (SipHeader.PROXY_AUTHENTICATE);
              }
              break;
            case 19:
              if (equals(key, "proxy-authorization", "PROXY-AUTHORIZATION")) {
                return (SipHeader.PROXY_AUTHORIZATION);
              }
              if (equals(key, "p-asserted-identity", "P-ASSERTED-IDENTITY")) {
                return (SipHeader.P_ASSERTED_IDENTITY);
              }
              break;
            case 20:
              if (equals(key, "p-preferred-identity", "P-PREFERRED-IDENTITY")) {
                return (SipHeader.P_PREFERRED_IDENTITY);
              }
              break;
            default:
              break;
          }
          break;
        case 'R':
        case 'r':
          switch (key.length()) {
            case 8:
              if (equals(key, "refer-to", "REFER-TO")) {
                return (SipHeader.REFER_TO);
              }
              if (equals(key, "replaces", "REPLACES")) {
                return (SipHeader.REPLACES);
              }
              break;
            case 5:
              if (equals(key, "route", "ROUTE")) {
                return (SipHeader.ROUTE);
              }
              break;
            case 6:
              if (equals(key, "reason", "REASON")) {
                return (SipHeader.REASON);
              }
              break;
            // The length cases under 'r' are listed out of order, which has no effect, since a
            // switch selects the matching case regardless of order. "r" yields Refer-To.
            case 1:
              return (SipHeader.REFER_TO);
            case 4:
              if (equals(key, "rseq", "RSEQ")) {
                return (SipHeader.RSEQ);
              }
              if (equals(key, "rack", "RACK")) {
                return (SipHeader.RACK);
              }
              break;
            case 7:
              if (equals(key, "require", "REQUIRE")) {
                return (SipHeader.REQUIRE);
              }
              break;
            case 12:
              if (equals(key, "record-route", "RECORD-ROUTE")) {
                return (SipHeader.RECORD_ROUTE);
              }
              if (equals(key, "response-key", "RESPONSE-KEY")) {
                return (SipHeader.RESPONSE_KEY);
              }
              break;
            case 14:
              if (equals(key, "reject-contact", "REJECT-CONTACT")) {
                return (SipHeader.REJECT_CONTACT);
              }
              break;
            case 11:
              if (equals(key, "retry-after", "RETRY-AFTER")) {
                return (SipHeader.RETRY_AFTER);
              }
              if (equals(key, "referred-by", "REFERRED-BY")) {
                return (SipHeader.REFERRED_BY);
              }
              break;
            case 19:
              if (equals(key, "request-disposition", "REQUEST-DISPOSITION")) {
                return (SipHeader.REQUEST_DISPOSITION);
              }
              break;
            default:
              break;
          }
          break;
        case 'S':
        case 's':
          // "s" maps to Subject before the other 's' names are tried. A full name such as
          // "session-expires" is never mistaken for the compact form, because it is longer than
          // one character.
          if (key.length() == 1 || equals(key, "subject", "SUBJECT")) {
            return (SipHeader.SUBJECT);
          }
          if (equals(key, "server", "SERVER")) {
            return (SipHeader.SERVER);
          }
          if (equals(key, "supported", "SUPPORTED")) {
            return (SipHeader.SUPPORTED);
          }
          if (equals(key, "subscription-state", "SUBSCRIPTION-STATE")) {
            return (SipHeader.SUBSCRIPTION_STATE);
          }
          if (equals(key, "session-expires", "SESSION-EXPIRES")) {
            return (SipHeader.SESSION_EXPIRES);
          }
          break;
        case 'T':
        case 't':
          if (key.length() == 1 || equals(key, "to", "TO")) {
            return (SipHeader.TO);
          }
          if (equals(key, "timestamp", "TIMESTAMP")) {
            return (SipHeader.TIMESTAMP);
          }
          break;
        case 'U':
        case 'u':
          if (key.length() == 1) {
            return (SipHeader.ALLOW_EVENTS);
          }
          if (equals(key, "unsupported", "UNSUPPORTED")) {
            return (SipHeader.UNSUPPORTED);
          }
          if (equals(key, "user-agent", "USER-AGENT")) {
            return (SipHeader.USER_AGENT);
          }
          break;
        case 'V':
        case 'v':
          if (key.length() == 1 || equals(key, "via", "VIA")) {
            return (SipHeader.VIA);
          }
          break;
        case 'W':
        case 'w':
          if (equals(key, "warning", "WARNING")) {
            return (SipHeader.WARNING);
          }
          if (equals(key, "www-authenticate", "WWW-AUTHENTICATE")) {
            return (SipHeader.WWW_AUTHENTICATE);
          }
          break;
        case 'X':
        case 'x':
          // "x" yields Session-Expires. This is the only name reached through 'x', so "x-anything"
          // returns null.
          if (key.length() == 1) {
            return (SipHeader.SESSION_EXPIRES);
          }
          break;
      }
    }
    // Reached for null or empty keys and for every key that no branch matched. getNormalizedName
    // and setHeaderName treat null as "keep the caller's own spelling".
    return null;
  }

  /**
   * Compares s1 against one spelling in two letter cases: each character of s1 must equal the
   * character at the same index in either s2 or s3. Only s2's length is checked, so s3 must have
   * the same length as s2. Mixed case passes: "Call-ID" matches "call-id"/"CALL-ID" character by
   * character.
   */
  private static boolean equals(String s1, String s2, String s3) {
    int count = s1.length();
    if (count == s2.length()) {
      // The scan runs backwards from the last index down to 0 and returns true once the index
      // passes below zero. For "Via" against "via"/"VIA", 'a' matches at index 2, 'i' at 1 and 'V'
      // (from s3) at 0, so the result is true.
      count--;
      while (true) {
        if (count < 0) {
          return true;
        }
        char ch = s1.charAt(count);
        // A character that differs from both cased spellings at its index ends the scan with false
        // immediately.
        if (ch != s2.charAt(count) && ch != s3.charAt(count)) {
          return false;
        }
        count--;
      }
    }
    return false;
  }

  /**
   * Returns the canonical constant for recognized names and the key exactly as given otherwise.
   * This is the form parse and the classification helpers expect.
   */
  public String getName() {
    return headerName;
  }

  /**
   * Gives the same result that the static getNormalizedName would give for the original key. A
   * canonical name comes back unchanged, and an unrecognized one is lowercased on every call
   * rather than being stored lowercased.
   */
  String getNormalizedName() {
    return normalizedName ? headerName : headerName.toLowerCase();
  }

  String headerName;
  /**
   * True when headerName holds one of the canonical constants; false when it holds the caller's
   * raw spelling.
   */
  boolean normalizedName;

  /**
   * Once locked, the header stays read-only for the rest of its life. Only clone produces a
   * writable copy.
   */
  public void lock() {
    readOnly = true;
  }

  /**
   * This is the guard for mutation: it throws SipException when the header is read-only and
   * otherwise returns with no effect.
   */
  protected void change() throws SipException {
    if (readOnly) {
      throw new SipException("This header is read only");
    }
  }

  /**
   * Leaves body null and the header writable, so a subclass can fill its fields before getBody
   * first generates and caches the text.
   */
  protected SipHeader(String key) {
    setHeaderName(key);
  }

  /**
   * The value becomes the cached body directly and the header is locked at once, so later calls to
   * change() fail.
   */
  public SipHeader(String key, String value) {
    this(key);
    body = value;
    lock();
  }

  /**
   * Stores the canonical constant when the key is recognized, and otherwise stores the key exactly
   * as given, recording which case applied in normalizedName. For example, "t" is stored as "To"
   * with the flag true, while "X-Foo" is kept as "X-Foo" with the flag false.
   */
  protected void setHeaderName(String key) {
    headerName = getNormalizedNameOrNull(key);
    if (headerName != null) {
      normalizedName = true;
    }
    else {
      normalizedName = false;
      headerName = key;
    }
  }

  /**
   * Set by lock() and by the first getBody call that generates a body. clone clears it again on
   * the copy.
   */
  boolean readOnly;
  /**
   * Holds the cached body text. Null means the text has not been produced yet, or that clone
   * cleared it on a subclass copy so it will be regenerated.
   */
  String body;

  /**
   * On the first call with no cached body, this calls generateBody, caches the result and marks
   * the header read-only. Fields changed after that point no longer reach the returned text. If
   * generateBody returns null, the header is still locked but the next call tries to generate
   * again.
   */
  public final String getBody() {
    if (body == null) {
      body = generateBody();
      readOnly = true;
    }
    return body;
  }

  /**
   * Uses generateBody rather than getBody, so printing a header neither caches its body nor locks
   * it, and a subclass's current field values are always reflected.
   */
  public String toString() {
    return headerName + ": " + generateBody();
  }

  /**
   * The base version returns the stored body. A subclass that overrides it builds the text from
   * its own fields, and getBody caches whatever it returns.
   */
  public String generateBody() {
    return body;
  }

  /**
   * Names must match exactly, which means canonical names for recognized headers. Both headers
   * must already hold a body: if either body field is null the result is false, even when the two
   * objects are the same instance. Only then are the body texts compared.
   */
  public boolean equals(Object other) {
    if (! (other instanceof SipHeader)) {
      return false;
    }
    SipHeader h = (SipHeader) other;
    if (! headerName.equals(h.headerName)) {
      return false;
    }
    if (body == null || h.body == null) {
      return false;
    }
    return getBody().equals(h.getBody());
  }

  /**
   * Combines the name hash and the body hash, with 0 used for a missing body. For example, name
   * "To" hashes to 84*31+111 = 2715, so with a null body the result is 2715*29 = 78735.
   */
  public int hashCode() {
    int h = headerName.hashCode();
    h = h * 29 + (body != null ? body.hashCode() : 0);
    return h;
  }

  /**
   * super.clone makes a shallow field copy, and the copy is then made writable again. A plain
   * SipHeader keeps its body, because that text is its only data. A subclass copy loses its cached
   * body, so getBody regenerates it from the copied fields.
   */
  public Object clone() {
    try {
      SipHeader result = (SipHeader)super.clone();
      result.readOnly = false;
      // unless this is a plain SipHeader, null the body
      if (getClass() != SipHeader.class) {
        result.body = null;
      }
      return result;
    }
    catch (CloneNotSupportedException e) {
      // The class implements Cloneable, so super.clone is not expected to throw. The checked
      // exception is turned into an unchecked error so that clone does not have to declare it.
      throw new InternalError();
    }
  }

  /**
   * This method is only useful for development and debugging - returns a
   * String representation of the header, including the class name, name,
   * value and read mode.
   *
   * @return    String
   */
  public String toStringDebug() {
    // The text is assembled left to right, so getBody runs before readOnly is read. Calling this
    // on a header with no cached body therefore caches and locks it, and the output then shows
    // "read only".
    return getClass().getName() +
        " Name:" + getName() +
        " Value:\"" + getBody() + "\"" +
        (readOnly ? " read only" : " changable");
  }

  /**
   * This method is only useful for development and debugging - will print out
   * the header details (or entire list of header details if it is a multivalued
   * header) for the object passed to the method.
   *
   * @param entry    Object
   */
  public static void headerEntryPrint(Object entry) {
    // Accepts the shapes a header entry can take here: null, a single SipHeader, or an ArrayList
    // of SipHeader for a multi-valued header. Any other type fails with ClassCastException.
    if (entry == null) {
      System.out.println("header entry is null");
    }
    else if (! (entry instanceof ArrayList)) {
      System.out.println( ( (SipHeader) entry).toStringDebug());
    }
    else { // multi value header
      // Each element of the list is cast and printed in list order, one line per value.
      ArrayList multiHeaders = (ArrayList) entry;
      for (int i = 0; i < multiHeaders.size(); i++) {
        System.out.println( ( (SipHeader) (multiHeaders.get(i))).toStringDebug());
      }
    }
  }

  /**
   * Reads a single value for a canonical name from the current ParseState position and returns the
   * matching typed header. It returns null for any name without a typed class here, such as
   * Call-ID, Content-Length or User-Agent. The switch is case-sensitive and only matches uppercase
   * first letters, so a name must be normalized first, and an empty name throws on charAt(0).
   */
  static SipHeader parse(String headerName, ParseState ps) throws SipException {
    switch (headerName.charAt(0)) {
      case 'A':
        if(headerName.equals(SipHeader.ACCEPT))
          return Accept.parse(ps);
        if(headerName.equals(SipHeader.ALLOW))
          return Allow.parse(ps);
        if(headerName.equals(SipHeader.ALLOW_EVENTS))
          return AllowEvents.parse(ps);
        if(headerName.equals(SipHeader.ACCEPT_ENCODING))
          return AcceptEncoding.parse(ps);
        if(headerName.equals(SipHeader.ACCEPT_LANGUAGE))
          return AcceptLanguage.parse(ps);
        if(headerName.equals(SipHeader.ACCEPT_CONTACT))
          return AcceptContact.parse(ps);
        if(headerName.equals(SipHeader.ALERT_INFO))
          return AlertInfo.parse(ps);
        // The three authorization headers and WWW-Authenticate are parsed through a two-argument
        // form with null as the second argument. Every other type takes only the ParseState.
        if(headerName.equals(SipHeader.AUTHORIZATION))
          return Authorization.parse(ps, null);

        break;
      case 'C':
        if(headerName.equals(SipHeader.CSEQ))
          return CSeq.parse(ps);
        if(headerName.equals(SipHeader.CONTACT))
          return Contact.parse(ps);
        if(headerName.equals(SipHeader.CONTENT_TYPE))
          return ContentType.parse(ps);
        if(headerName.equals(SipHeader.CONTENT_DISPOSITION))
          return ContentDisposition.parse(ps);
        if(headerName.equals(SipHeader.CONTENT_ENCODING))
          return ContentEncoding.parse(ps);
        if(headerName.equals(SipHeader.CONTENT_LANGUAGE))
          return ContentLanguage.parse(ps);
        if(headerName.equals(SipHeader.CALL_INFO))
          return CallInfo.parse(ps);
        break;
      case 'D':
        // A Date header is parsed into SipDate, which is the same type whose empty array
        // getEmptyArray returns for this name.
        if(headerName.equals(SipHeader.DATE))
          return SipDate.parse(ps);
        if(headerName.equals(SipHeader.DIVERSION))
          return Diversion.parse(ps);
        break;
      case 'E':
        if(headerName.equals(SipHeader.EXPIRES))
          return Expires.parse(ps);
        if(headerName.equals(SipHeader.ERROR_INFO))
          return ErrorInfo.parse(ps);
        if(headerName.equals(SipHeader.EVENT))
          return Event.parse(ps);
        break;
      case 'F':
        if(headerName.equals(SipHeader.FROM))
          return From.parse(ps);
        break;
      case 'H':
        if(headerName.equals(SipHeader.HISTORY_INFO))
          return HistoryInfo.parse(ps);
        break;
      case 'I':
        if(headerName.equals(SipHeader.IN_REPLY_TO))
          return InReplyTo.parse(ps);
        break;
      case 'M':
        if(headerName.equals(SipHeader.MAX_FORWARDS))
          return MaxForwards.parse(ps);
        if(headerName.equals(SipHeader.MIN_EXPIRES))
          return MinExpires.parse(ps);
        if(headerName.equals(SipHeader.MIN_SESSION_EXPIRES))
          return MinSE.parse(ps);
        break;
      case 'P':
        if(headerName.equals(SipHeader.PROXY_AUTHENTICATE))
          return ProxyAuthenticate.parse(ps, null);
        if(headerName.equals(SipHeader.PROXY_AUTHORIZATION))
          return ProxyAuthorization.parse(ps, null);
        if(headerName.equals(SipHeader.PROXY_REQUIRE))
          return ProxyRequire.parse(ps);
        if (headerName.equals(SipHeader.PRIVACY))
          return Privacy.parse(ps);
        if (headerName.equals(SipHeader.P_ASSERTED_IDENTITY))
          return PAssertedIdentity.parse(ps);
        if (headerName.equals(SipHeader.P_PREFERRED_IDENTITY))
          return PPreferredIdentity.parse(ps);
        if (headerName.equals(SipHeader.PATH))
          return Path.parse(ps);
        break;
      case 'R':
        if(headerName.equals(SipHeader.RECORD_ROUTE))
          return RecordRoute.parse(ps);
        if(headerName.equals(SipHeader.ROUTE))
          return Route.parse(ps);
        if(headerName.equals(SipHeader.REJECT_CONTACT))
          return RejectContact.parse(ps);
        if(headerName.equals(SipHeader.REQUIRE))
          return Require.parse(ps);
        if(headerName.equals(SipHeader.REQUEST_DISPOSITION))
          return RequestDisposition.parse(ps);
        if(headerName.equals(SipHeader.RETRY_AFTER))
          return RetryAfter.parse(ps);
        if(headerName.equals(SipHeader.REFER_TO))
          return ReferTo.parse(ps);
        if (headerName.equals(SipHeader.REASON))
          return Reason.parse(ps);
        if (headerName.equals(SipHeader.RSEQ))
          return RSeq.parse(ps);
        if (headerName.equals(SipHeader.RACK))
          return RAck.parse(ps);
        if (headerName.equals(SipHeader.REFERRED_BY))
          return ReferredBy.parse(ps);
        if (headerName.equals(SipHeader.REPLACES))
          return Replaces.parse(ps);
        break;
      case 'S':
        if (headerName.equals(SipHeader.SUPPORTED))
          return Supported.parse(ps);
        if (headerName.equals(SipHeader.SUBSCRIPTION_STATE))
          return SubscriptionState.parse(ps);
        if (headerName.equals(SipHeader.SESSION_EXPIRES))
          return SessionExpires.parse(ps);
        break;
      case 'T':
        if(headerName.equals(SipHeader.TIMESTAMP))
          return TimeStamp.parse(ps);
        if(headerName.equals(SipHeader.TO))
          return To.parse(ps);
        break;
      case 'U':
        if(headerName.equals(SipHeader.UNSUPPORTED))
          return Unsupported.parse(ps);
        break;
      case 'V':
        if(headerName.equals(SipHeader.VIA))
          return Via.parse(ps);
        break;
      case 'W':
        if(headerName.equals(SipHeader.WWW_AUTHENTICATE))
          return WWWAuthenticate.parse(ps, null);
        if(headerName.equals(SipHeader.WARNING))
          return Warning.parse(ps);
        break;
    }
    // A null result tells convert that nothing typed could be produced, so the raw value is left
    // in place.
    return null;
  }

  /**
   * Contains the same separators as DELIMITERS plus '='.
   */
  static final char[] PARAMETER_DELIMITERS = {
      '=', ';', ' ', '\t', ','};
  static final char[] DELIMITERS = {
      ';', ' ', '\t', ','};
  /**
   * Holds only ';' and ',', the narrowest of the three delimiter sets, without the whitespace and
   * '=' that the others add.
   */
  static final char[] DELIMITERS2 = {
      ';', ','};

  /**
   * These are shared zero-length arrays, one for each typed header class. An empty array has no
   * elements to change, so one instance per type serves every caller.
   */
  static final AcceptEncoding[] acceptEncoding0 = new AcceptEncoding[0];
  static final AcceptLanguage[] acceptLanguage0 = new AcceptLanguage[0];
  static final Allow[] allow0 = new Allow[0];
  static final AllowEvents[] allowEvents0 = new AllowEvents[0];
  static final AlertInfo[] alertInfo0 = new AlertInfo[0];
  static final ErrorInfo[] errorInfo0 = new ErrorInfo[0];
  static final CallInfo[] callInfo0 = new CallInfo[0];
  static final ContentEncoding[] contentEncoding0 = new ContentEncoding[0];
  static final ContentLanguage[] contentLanguage0 = new ContentLanguage[0];
  static final InReplyTo[] inReplyTo0 = new InReplyTo[0];
  static final Warning[] warning0 = new Warning[0];
  static final Contact[] contact0 = new Contact[0];
  static final Diversion[] diversion0 = new Diversion[0];
  static final Accept[] accept0 = new Accept[0];
  static final ContentDisposition[] contentDisposition0 = new ContentDisposition[0];
  static final Via[] via0 = new Via[0];
  static final Route[] route0 = new Route[0];
  static final RecordRoute[] recordRoute0 = new RecordRoute[0];
  static final Authorization[] authorization0 = new Authorization[0];
  static final ProxyAuthorization[] proxyAuthorization0 = new ProxyAuthorization[0];
  static final Require[] require0 = new Require[0];
  static final ProxyRequire[] proxyRequire0 = new ProxyRequire[0];
  static final WWWAuthenticate[] wwwAuthenticate0 = new WWWAuthenticate[0];
  static final ProxyAuthenticate[] proxyAuthenticate0 = new ProxyAuthenticate[0];
  static final Unsupported[] unsupported0 = new Unsupported[0];
  static final Supported[] supported0 = new Supported[0];
  static final ReferTo[] referTo0 = new ReferTo[0];
  static final Event[] event0 = new Event[0];
  static final Reason[] reason0 = new Reason[0];
  static final CSeq[] cseq0 = new CSeq[0];
  static final ContentType[] contentType0 = new ContentType[0];
  static final SipDate[] sipDate0 = new SipDate[0];
  static final Expires[] expires0 = new Expires[0];
  static final From[] from0 = new From[0];
  static final To[] to0 = new To[0];
  static final MaxForwards[] maxForwards0 = new MaxForwards[0];
  static final MinExpires[] minExpires0 = new MinExpires[0];
  static final MinSE[] minSE0 = new MinSE[0];
  static final RetryAfter[] retryAfter0 = new RetryAfter[0];
  static final RSeq[] rSeq0 = new RSeq[0];
  static final RAck[] rAck0 = new RAck[0];
  static final ReferredBy[] referredBy0 = new ReferredBy[0];
  static final Replaces[] replaces0 = new Replaces[0];
  static final SubscriptionState[] subscriptionState0 = new SubscriptionState[0];
  static final SessionExpires[] sessionExpires0 = new SessionExpires[0];
  static final TimeStamp[] timeStamp0 = new TimeStamp[0];
  static final AcceptContact[] acceptContact0 = new AcceptContact[0];
  static final RejectContact[] rejectContact0 = new RejectContact[0];
  static final RequestDisposition[] requestDisposition0 = new RequestDisposition[0];
  static final PPreferredIdentity[] pPreferredIdentity0 = new PPreferredIdentity[0];
  static final PAssertedIdentity[] pAssertedIdentity0 = new PAssertedIdentity[0];
  static final Privacy[] privacy0 = new Privacy[0];
  static final Path[] path0 = new Path[0];
  static final HistoryInfo[] historyInfo0 = new HistoryInfo[0];

  /**
   * Recognizes exactly the names that parse handles and returns the empty array whose element type
   * matches the class parse would produce, for example sipDate0 for Date. It returns null for any
   * other name, and like parse it expects a canonical, non-empty name.
   */
  static SipHeader[] getEmptyArray(String headerName) {
    switch (headerName.charAt(0)) {
      case 'A':
        if(headerName.equals(SipHeader.ACCEPT))
          return accept0;
        if(headerName.equals(SipHeader.ALLOW))
          return allow0;
        if(headerName.equals(SipHeader.ALLOW_EVENTS))
          return allowEvents0;
        if(headerName.equals(SipHeader.ACCEPT_ENCODING))
          return acceptEncoding0;
        if(headerName.equals(SipHeader.ACCEPT_LANGUAGE))
          return acceptLanguage0;
        if(headerName.equals(SipHeader.ACCEPT_CONTACT))
          return acceptContact0;
        if(headerName.equals(SipHeader.ALERT_INFO))
          return alertInfo0;
        if(headerName.equals(SipHeader.AUTHORIZATION))
          return authorization0;
        break;
      case 'C':
        if(headerName.equals(SipHeader.CSEQ))
          return cseq0;
        if(headerName.equals(SipHeader.CONTACT))
          return contact0;
        if(headerName.equals(SipHeader.CONTENT_TYPE))
          return contentType0;
        if(headerName.equals(SipHeader.CONTENT_DISPOSITION))
          return contentDisposition0;
        if(headerName.equals(SipHeader.CONTENT_ENCODING))
          return contentEncoding0;
        if(headerName.equals(SipHeader.CONTENT_LANGUAGE))
          return contentLanguage0;
        if(headerName.equals(SipHeader.CALL_INFO))
          return callInfo0;
        break;
      case 'D':
        if (headerName.equals(SipHeader.DATE))
          return sipDate0;
        if (headerName.equals(SipHeader.DIVERSION))
          return diversion0;
        break;
      case 'E':
        if (headerName.equals(SipHeader.EXPIRES))
          return expires0;
        if(headerName.equals(SipHeader.ERROR_INFO))
          return errorInfo0;
        if(headerName.equals(SipHeader.EVENT))
          return event0;
        break;
      case 'F':
        if (headerName.equals(SipHeader.FROM))
          return from0;
        break;
      case 'H':
        if (headerName.equals(SipHeader.HISTORY_INFO))
          return historyInfo0;
        break;
      case 'I':
        if (headerName.equals(SipHeader.IN_REPLY_TO))
          return inReplyTo0;
        break;
      case 'M':
        if (headerName.equals(SipHeader.MAX_FORWARDS))
          return maxForwards0;
        if (headerName.equals(SipHeader.MIN_EXPIRES))
          return minExpires0;
        if (headerName.equals(SipHeader.MIN_SESSION_EXPIRES))
          return minSE0;
        break;
      case 'P':
        if (headerName.equals(SipHeader.PROXY_AUTHENTICATE))
          return proxyAuthenticate0;
        if (headerName.equals(SipHeader.PROXY_AUTHORIZATION))
          return proxyAuthorization0;
        if (headerName.equals(SipHeader.PROXY_REQUIRE))
          return proxyRequire0;
        if (headerName.equals(SipHeader.PRIVACY))
          return privacy0;
        if (headerName.equals(SipHeader.P_ASSERTED_IDENTITY))
          return pAssertedIdentity0;
        if (headerName.equals(SipHeader.P_PREFERRED_IDENTITY))
          return pPreferredIdentity0;
        if (headerName.equals(SipHeader.PATH))
          return path0;
        break;
      case 'R':
        if (headerName.equals(SipHeader.RECORD_ROUTE))
          return recordRoute0;
        if (headerName.equals(SipHeader.ROUTE))
          return route0;
        if (headerName.equals(SipHeader.REJECT_CONTACT))
          return rejectContact0;
        if (headerName.equals(SipHeader.REQUIRE))
          return require0;
        if (headerName.equals(SipHeader.REQUEST_DISPOSITION))
          return requestDisposition0;
        if (headerName.equals(SipHeader.RETRY_AFTER))
          return retryAfter0;
        if (headerName.equals(SipHeader.REFER_TO))
          return referTo0;
        if (headerName.equals(SipHeader.REASON))
          return reason0;
        if (headerName.equals(SipHeader.RSEQ))
          return rSeq0;
        if (headerName.equals(SipHeader.RACK))
          return rAck0;
        if (headerName.equals(SipHeader.REFERRED_BY))
          return referredBy0;
        if (headerName.equals(SipHeader.REPLACES))
          return replaces0;
        break;
      case 'S':
        if (headerName.equals(SipHeader.SUPPORTED))
          return supported0;
        if (headerName.equals(SipHeader.SUBSCRIPTION_STATE))
          return subscriptionState0;
        if (headerName.equals(SipHeader.SESSION_EXPIRES))
          return sessionExpires0;
        break;
      case 'T':
        if(headerName.equals(SipHeader.TIMESTAMP))
          return timeStamp0;
        if(headerName.equals(SipHeader.TO))
          return to0;
        break;
      case 'U':
        if(headerName.equals(SipHeader.UNSUPPORTED))
          return unsupported0;
        break;
      case 'V':
        if(headerName.equals(SipHeader.VIA))
          return via0;
        break;
      case 'W':
        if(headerName.equals(SipHeader.WWW_AUTHENTICATE))
          return wwwAuthenticate0;
        if(headerName.equals(SipHeader.WARNING))
          return warning0;
        break;
    }
    return null;
  }

  /**
   * Uses the stored name, which is already canonical for recognized headers, so a header built
   * from the compact "v" counts as Via.
   */
  public static boolean isBasicHeader(SipHeader header) {
    return isBasicHeader(header.getName());
  }

  /**
   * Returns true for exactly ten canonical names: From, To, Call-ID, CSeq, Contact, Content-Type,
   * Content-Length, Via, Route and Record-Route. The comparison is case-sensitive, so "via"
   * returns false, and an empty name throws on charAt(0).
   */
  public static boolean isBasicHeader(String headerName) {
    switch (headerName.charAt(0)) {
      case 'F':
        return SipHeader.FROM.equals(headerName);
      case 'T':
        return SipHeader.TO.equals(headerName);
      case 'C':
        // Any 'C' name outside these five breaks out of the switch to false instead of returning
        // directly.
        if (SipHeader.CALL_ID.equals(headerName) ||
            SipHeader.CSEQ.equals(headerName) ||
            SipHeader.CONTACT.equals(headerName) ||
            SipHeader.CONTENT_TYPE.equals(headerName) ||
            SipHeader.CONTENT_LENGTH.equals(headerName)) {
          return true;
        }
        break;
      case 'V':
        return SipHeader.VIA.equals(headerName);
      case 'R':
        if (SipHeader.ROUTE.equals(headerName) ||
            SipHeader.RECORD_ROUTE.equals(headerName)) {
          return true;
        }
        break;
    }
    return false;
  }

  /**
   * Returns true for 16 canonical names: six starting with 'A', three with 'C', two with 'R', and
   * one each with 'E', 'I', 'P', 'S' and 'U'. Contact, Via and Route are not among them. Because
   * matching uses getName(), headers with unrecognized names always return false.
   */
  public static boolean isConcatHeader(SipHeader header) {
    String headerName = header.getName();
    switch (headerName.charAt(0)) {
      case 'A':
        if (SipHeader.ACCEPT.equals(headerName) ||
            SipHeader.ALLOW.equals(headerName) ||
            SipHeader.ACCEPT_ENCODING.equals(headerName) ||
            SipHeader.ACCEPT_LANGUAGE.equals(headerName) ||
            SipHeader.ALERT_INFO.equals(headerName) ||
            SipHeader.ALLOW_EVENTS.equals(headerName)) {
          return true;
        }
        break;
      case 'C':
        if (SipHeader.CONTENT_ENCODING.equals(headerName) ||
            SipHeader.CONTENT_LANGUAGE.equals(headerName) ||
            SipHeader.CALL_INFO.equals(headerName)) {
          return true;
        }
        break;
      case 'E':
        if(SipHeader.ERROR_INFO.equals(headerName)) {
          return true;
        }
        break;
      case 'I':
        if (SipHeader.IN_REPLY_TO.equals(headerName)) {
          return true;
        }
        break;
      case 'P':
        if (SipHeader.PROXY_REQUIRE.equals(headerName)) {
          return true;
        }
        break;
      case 'R':
        if (SipHeader.REQUIRE.equals(headerName) ||
            SipHeader.REQUEST_DISPOSITION.equals(headerName)) {
          return true;
        }
        break;
      case 'S':
        if (SipHeader.SUPPORTED.equals(headerName)) {
          return true;
        }
        break;
      case 'U':
        if (SipHeader.UNSUPPORTED.equals(headerName)) {
          return true;
        }
    }
    return false;
  }

  /**
   * The input is either null, a single header, or an ArrayList of headers stored under one name.
   * Raw, untyped values are replaced with parsed typed headers, and a raw value holding several
   * comma-separated values is expanded into one typed header per value. The return value is what
   * the caller should store from now on.
   */
  static Object convert(String headerName, Object headers) throws SipException {
    if (headers == null)
      return null;

    // The list is changed in place and the same list object is returned.
    if (headers instanceof ArrayList) {
      ArrayList list = (ArrayList) headers;
      SipHeader newHeader;
      SipHeader header;
      for (int i = 0; i < list.size(); i++) {
        Object entry = list.get(i);
        // Only entries whose class is exactly SipHeader are raw. Entries that are already typed
        // subclasses are skipped, so running convert twice does not parse them again.
        if (entry.getClass() != SipHeader.class)
          continue;
        header = (SipHeader) entry;

        // getBody caches and locks the raw header's text before it is parsed. That does not matter
        // if parsing succeeds, because the raw entry is then replaced.
        ParseState ps = new ParseState(header.getBody());
        newHeader = SipHeader.parse(headerName, ps);
        // This break leaves the whole for loop, so the failing raw entry and every entry after it
        // stay as they were.
        if(newHeader == null)
          // probably a corrupted header
          break;
        // The first value replaces the raw entry in its own slot, which keeps the list order.
        list.set(i, newHeader);

        // convert remaining values in this header
        while(ps.skipChar(',')) {
          // Each further value after a comma is inserted directly after the previous one. A
          // failure here ends only this inner loop and keeps the values already inserted.
          newHeader = SipHeader.parse(headerName, ps);
          if(newHeader == null)
            // probably a corrupted header value
            break;
          list.add(i + 1, newHeader);
          // Advancing i past each inserted header makes the outer loop resume after them, so newly
          // typed entries are not revisited. For a raw "a, b" at index 0, "a" replaces index 0,
          // "b" is inserted at index 1, and i becomes 1.
          i++;
        }
      }
      return headers;
    }

    // A single raw header is replaced rather than edited. The result is one typed header, or an
    // ArrayList when more than one comma-separated value parses.
    if (headers.getClass() == SipHeader.class) {
      SipHeader newHeader;
      Object result = null;
      ParseState ps = new ParseState(((SipHeader) headers).getBody());
      // Parsing continues as long as a value parses and is followed by a comma that skipChar
      // consumes. If a later value fails, the values parsed so far are kept and the rest of the
      // text is dropped.
      while (true) {
        newHeader = SipHeader.parse(headerName, ps);
        if (newHeader == null)
          break;
        // found the next value
        if (result == null) {
          // The first value is stored on its own, so a single-valued header never gets wrapped in
          // a list.
          result = newHeader;
        }
        else {
          if (result instanceof ArrayList) {
            ((ArrayList) result).add(newHeader);
          }
          else {
            // The list is created only when a second value arrives, and it starts with the first
            // value so that the original order is preserved.
            ArrayList list = new ArrayList();
            list.add(result);
            list.add(newHeader);
            result = list;
          }
        }

        if (! ps.skipChar(','))
          break;
      }
      // If not even the first value parsed, for example because the name has no typed class, the
      // original raw header is returned unchanged.
      if (result == null)
        // we couldn't interpret it, so leave it alone
        result = headers;
      return result;
    }
    // An object that is neither a list nor a plain SipHeader, which means an already-typed single
    // header, is returned as it was.
    return headers;
  }

  /**
   * This formatter is shared through a static field and set up once when the class loads.
   */
  static SimpleDateFormat dateFormat = null;

  static {
    // The pattern produces text of the form "Sun, 06 Nov 1994 08:49:37 GMT": weekday, two-digit
    // day, month abbreviation, four-digit year, 24-hour time and zone name.
    dateFormat = new SimpleDateFormat( "EEE, dd MMM yyyy HH:mm:ss z" );
    // A zero-offset zone named GMT is fixed on the formatter, so formatted dates come out in GMT
    // rather than in the default zone of the machine.
    dateFormat.setTimeZone( new SimpleTimeZone( 0, "GMT" ) );
  }}
