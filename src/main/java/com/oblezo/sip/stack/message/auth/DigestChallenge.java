/*
 * Models a Digest authentication challenge. It can build one for an incoming request with a
 * freshly hashed nonce, parse one from header parameters, and render it back as a header value. It
 * also holds static helpers that DigestCredential calls: generateRandomString for nonces and
 * cnonces, and createResponse for the RFC 2617 response hash. Both produce lowercase hex through
 * hexString. Fields are package-visible so parse can fill them directly, while the setters for
 * realm, domain, nonce and opaque call change() before writing.
 */
package com.oblezo.sip.stack.message.auth;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.ParseState;
import com.oblezo.sip.stack.message.SipHeaderWithParam;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipURL;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * Digest Challenge Object. For server authentication procedure.
 */
 public  class DigestChallenge extends Challenge  implements  Serializable{

    
	 private static final long serialVersionUID = -5749027600384109481L;

	/**
     * Constructor.
     */
    public DigestChallenge() {
        super();
    }


     /**
      * Takes the four values as given; opaque, stale and the qop options stay null, so
      * generateBody leaves them out.
      */
     public  DigestChallenge(String realm, String domain, String nonce, String algorithm) {
        this.realm = realm;
        this.domain = domain;
        this.nonce = nonce;
        this.algorithm = algorithm;
    }

    /**
     * Shared by all instances and bumped once for each generated string, so two calls in the same
     * millisecond still hash different input.
     */
    static int incrementValue = 0;

    // Unpredictable input for generated nonces
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Constructor for a digest challenge object.
     * @param request the SipRequest that we are challenging.
     * @param realm the realm that we are challenging about.
     */
     public  DigestChallenge(SipRequest request, String realm) {
        this.realm = realm;
        SipURL url = request.getRequestURL();
        // The domain is the request URL's scheme, or "sip" when none is set, joined to its host; a
        // URL with no scheme and host a.b yields "sip:a.b".
        domain = (url.hasProtocol() ? url.getProtocol() : "sip") + ":" + url.getHost();
        // The fixed text is only mixed into the hashed input; the varying part of the nonce comes
        // from the counter, the clock and SecureRandom inside generateRandomString.
        this.nonce =
            generateRandomString("Programmers: Alice Sample, Bob Example, Carol Test");
    }

    /**
     * Generate a random nonce.
     * @param str
     * @return a random nonce.
     */
     public  static  String generateRandomString(String str) {
        // Concatenates the counter, the caller's text, the current time and a random long, then
        // MD5-hashes the result; the 16-byte digest becomes a 32-character hex string.
        String s = incrementValue++ + str + System.currentTimeMillis() + RANDOM.nextLong();

        byte[] b = null;
        try {
            MessageDigest d = MessageDigest.getInstance("MD5");
            d.update(s.getBytes());
            b = d.digest();
        } catch (NoSuchAlgorithmException e) {
        }
        return hexString(b);
    }


    /**
     *  Create a response from the given authentication information.
     * The authentication essentially consists of computing a secure
     * one-way digest of a pass phrase consisting of the username,
     * realm, password, nonce and special qop options( if any).
     *
     * @param req SipRequest object.
     * @param realm Realm for the authenticative handshake.
     * @param username Caller name ( principal)
     * @param password Caller password ( credentials )
     * @param algorithm Algorithm used to compute one-way hash ("MD5")
     * @param uri server URI string.
     * @param nonce challenge nonce.
     * @param qop qoption string.
     * @param nc
     * @param cnonce
     * @return response for the challenge
     */
     static  String createResponse(SipRequest req,
        String realm,
        String username,
        String password,
        String algorithm,
        String uri,
        String nonce,
        String qop,
        String nc,
        String cnonce)
    {
        // A missing algorithm means MD5, matching getAlgorithmWithDefault; the name goes to
        // MessageDigest.getInstance, so an unknown name ends in the catch below and returns null.
        if (algorithm == null) algorithm = "MD5";

        // The following code follows RFC 2617
        String response = null;
        try {
            // a1 and a2 are as per the spec, hashed before being combined.
            String a1 = username + ':' + realm + ':' + password;

            MessageDigest d = MessageDigest.getInstance(algorithm);
            // HA1 is H(username:realm:password), hex-encoded before it is combined with anything
            // else.
            a1 = hexString(d.digest(a1.getBytes()));
            // The method is taken from the CSeq header, not from the request line.
            String a2 = req.getCSeq().getMethod() + ':' + uri;
            MessageDigest d1 = MessageDigest.getInstance(algorithm);
            d1.update(a2.getBytes());

            // qop was specified and was auth-int
            if ("auth-int".equalsIgnoreCase(qop) && req.hasBody())
                d1.update(req.getBodyAsBytes());
            // For auth-int with a body, the raw body bytes were fed into the same digest right
            // after method:uri, so HA2 covers both.
            a2 = hexString(d1.digest());
            StringBuilder a3 = new StringBuilder();
            a3.append(a1);
            a3.append(':');
            a3.append(nonce);
            a3.append(':');
            // With qop auth or auth-int, nc, cnonce and qop are placed between the nonce and HA2.
            // With any other qop, or none, the shorter form HA1:nonce:HA2 is hashed and nc and
            // cnonce are ignored.
            if ("auth".equalsIgnoreCase(qop) || "auth-int".equalsIgnoreCase(qop))
            {
                a3.append(nc).append(':');
                a3.append(cnonce).append(':');
                a3.append(qop).append(':');
            }
            a3.append(a2);

            // Hash of a3.
            MessageDigest d2 = MessageDigest.getInstance(algorithm);
            // Here and above, strings become bytes in the platform default charset, so non-ASCII
            // usernames or passwords hash according to that charset.
            response = hexString(d2.digest(a3.toString().getBytes()));
        }
        catch (Throwable ex)
        {
             // Any failure, including an unsupported algorithm, yields null instead of an
             // exception, so callers must expect a null response.
             return null;
        }
        return response;
    }


    /**
     * Each byte gives two characters, high nibble first; the unsigned shift plus the mask keep
     * negative bytes in 0..15, so byte 0xA5 becomes "a5".
     */
    static String hexString(byte[] buffer)
    {   // Serialize a byte array in hexadecimal format
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < buffer.length; ++i) {
            // First set of four bits
            sb.append(hexCharacter((buffer[i] >>> 4) & 0xF));
            // Low bits
            sb.append(hexCharacter(buffer[i] & 0xF));
        }
        return sb.toString();
    }


    /**
     * Maps 0..15 to the ASCII digits and the lowercase letters a to f. The final return is a
     * fallback that hexString never reaches, because its inputs are masked to four bits.
     */
    static char hexCharacter(int i) {
        switch(i) {
            case  0 : return 0x30;
            case  1 : return 0x31;
            case  2 : return 0x32;
            case  3 : return 0x33;
            case  4 : return 0x34;
            case  5 : return 0x35;
            case  6 : return 0x36;
            case  7 : return 0x37;
            case  8 : return 0x38;
            case  9 : return 0x39;
            case 10 : return 0x61;
            case 11 : return 0x62;
            case 12 : return 0x63;
            case 13 : return 0x64;
            case 14 : return 0x65;
            case 15 : return 0x66;
		}
        return 0x3F;
    }

    /*
     *  private data members.
     */

    // The realm value that we are using to challenge.
    String realm;

    String domain;

    String nonce;

    String opaque;

    /**
     * Boxed so that an absent stale parameter (null) is distinct from stale=false.
     */
    Boolean stale;

    String algorithm;

    /**
     * Stored lowercased when parsed; setQopOptions stores the array exactly as given.
     */
    String[] qopOptions;

    
     public  String getScheme()
    {
        return "Digest";
    }


     public  String getRealm()
    {
        return realm;
    }

    /**
     * Realm to challenge about.
     * @param realm
     */
     public  void setRealm(String realm) throws SipException {
        change();
        this.realm = realm;
    }


     public  String getDomain()
    {
        return domain;
    }


     public  boolean hasDomain()
    {
        return domain != null;
    }

    /**
     * Uri domain.
     * @param domain
     * @throws SipException
     */
     public  void setDomain(String domain) throws SipException {
        change();
        this.domain = domain;
    }


     public  String getNonce()
    {
        return nonce;
    }

    /**
     * Nonce value of challenge.
     * @param nonce
     * @throws SipException
     */
     public  void setNonce(String nonce) throws SipException {
        change();
        this.nonce = nonce;
    }


     public  String getOpaque() {
        return opaque;
    }

    /**
     * Opaque data
     * @return true if opaque data is set
     */
     public  boolean hasOpaque() {
        return opaque != null;
    }


     public  void setOpaque(String opaque) throws SipException {
        change();
        this.opaque = opaque;
    }


     public  boolean hasStale()
    {
        return stale != null;
    }


     public  Boolean getStale()
    {
        return stale;
    }

    /**
     * "Stale" flag.
     * @param stale
     * @throws SipException
     */
     public  void setStale(boolean stale) throws SipException {
        // Always leaves a non-null Boolean, so hasStale becomes true and generateBody will write
        // the stale parameter.
        this.stale = stale ? Boolean.valueOf(true) : Boolean.valueOf(false);
    }


     public  String getAlgorithmWithDefault() {
        // An absent algorithm reads as MD5; equals compares through this method, so null and "MD5"
        // count as equal.
        return algorithm != null ? algorithm : "MD5";
    }


     public  String getAlgorithm() {
        return algorithm;
    }


     public  boolean hasAlgorithm()
    {
        return algorithm != null;
    }


     public  void setAlgorithm(String algorithm)
    {
        this.algorithm = algorithm;
    }


     public  boolean hasQopOptions()
    {
        return qopOptions != null;
    }


     public  String[] getQopOptions() {
        return qopOptions;
    }


     public  void setQopOptions(String[] qopOptions) {
        this.qopOptions = qopOptions;
    }


     /**
      * Matching is exact and case-sensitive; parsed options are already lowercase, so a parsed
      * "AUTH" matches "auth".
      */
     public  boolean qopContains(String option) {
        if (qopOptions != null)
        {
            for (int i = 0; i < qopOptions.length; i++)
                if (qopOptions[i].equals(option))
                    return true;
            return false;
        }
        else
            return false;
    }


     public  String toString()
    {
        return generateBody();
    }


    /**
     * Return a formatted Authenticate Challenge value.
     * @return authenticate challenge header value.
     */
    
     public  String generateBody()
    {
        // Realm and nonce are always written and quoted. Domain, opaque and qop are quoted only
        // when present, and stale and algorithm are written unquoted, e.g. Digest
        // realm="r",nonce="n",stale=true,qop="auth,auth-int".
        StringBuilder sb = new StringBuilder();
        sb.append("Digest ");

        sb.append("realm=\"").append(realm).append('"');
        sb.append(",nonce=\"").append(nonce).append('"');

        if (hasDomain())
        {
            sb.append(",domain=\"").append(domain).append('"');
        }

        if (hasOpaque())
        {
            sb.append(",opaque=\"").append(opaque).append('"');
        }

        if (hasStale())
        {
            sb.append(",stale=").append(stale);
        }

        if (algorithm != null)
        {
            sb.append(",algorithm=").append(algorithm);
        }

        if (hasQopOptions())
        {
            sb.append(",qop=\"");
            for (int i = 0; i < qopOptions.length; i++)
            {
                if (i != 0)
                {
                    sb.append(",");
                }
                sb.append(qopOptions[i]);
            }
            sb.append('"');
        }

        return sb.toString();
    }


     public  static DigestChallenge parse(ParseState ps)
         throws SipException {

        // Returns null, not an empty challenge, when nothing follows the scheme.
        ps.skipSpaces();

        DigestChallenge dc;

        if (ps.isEOL()) {
            dc = null;
        } else {
            dc = new DigestChallenge();
            Map<String, String> parameters = new TreeMap<String, String>();
            // Name/value pairs go into a TreeMap, so they are applied in sorted name order; names
            // not matched below are ignored.
            SipHeaderWithParam.parseAuthenticationParameters(parameters, ps);
            Iterator<Map.Entry<String, String>> i = parameters.entrySet().iterator();
            while (i.hasNext())
            {
                Map.Entry<String, String> entry = i.next();
                String name = entry.getKey();
                String value = entry.getValue();
                // Names are compared case-sensitively. For stale, Boolean.valueOf yields true only
                // for "true" in any letter case and false for any other text.
                if (name.equals("realm"))
                dc.realm = value;
                else if (name.equals("domain"))
                dc.domain = value;
                else if (name.equals("nonce"))
                dc.nonce = value;
                else if (name.equals("opaque"))
                dc.opaque = value;
                else if (name.equals("stale"))
                dc.stale = Boolean.valueOf(value);
                else if (name.equals("algorithm"))
                dc.algorithm = value;
                else if (name.equals("qop"))
                {
                    // The quoted qop list is split into separate lowercased options.
                    dc.qopOptions = parseQopOptions(value);
                }
            }
        }

        return dc;
    }


    public static String [] parseQopOptions(String s)
            throws SipException {
        ArrayList<String> v_qop_value = new ArrayList<String>();
        // Comma and space are both delimiters and runs of them collapse, so "auth, AUTH-INT" gives
        // [auth, auth-int]; an empty string gives an empty array, not null.
        StringTokenizer stok = new StringTokenizer( s , ", ");
        while (stok.hasMoreTokens()) {
            String qop_value = stok.nextToken();
            v_qop_value.add(qop_value.toLowerCase());
        }

        String [] qop_options = new String[v_qop_value.size() ];
        v_qop_value.toArray(qop_options);
        return qop_options;
    }

    private static boolean strEquals(String s1, String s2)
    {
        // Two nulls are equal; null and non-null are not.
        return s1 != null ? s1.equals(s2) : s2 == null;
    }


    
     public  boolean equals(Object that)
    {
        if (!(that instanceof DigestChallenge)) return false;
        DigestChallenge o = (DigestChallenge)that;
        if (!strEquals(realm, o.realm)) return false;
        if (!strEquals(domain, o.domain)) return false;
        if (!strEquals(nonce, o.nonce)) return false;
        if (!strEquals(opaque, o.opaque)) return false;
        if (!getAlgorithmWithDefault().equals(o.getAlgorithmWithDefault())) return false;
        // Stale is compared null-aware, so an absent stale differs from stale=false.
        if (!(stale != null ? stale.equals(o.stale) : o.stale == null)) return false;
        // Qop arrays must match element by element in order, so [auth, auth-int] and [auth-int,
        // auth] are not equal.
        if (qopOptions != null)
        {
            if (o.qopOptions == null || qopOptions.length != o.qopOptions.length) return false;
            for (int i = 0; i < qopOptions.length; i++)
                if (!qopOptions[i].equals(o.qopOptions[i])) return false;
        }
        else
        {
            if (o.qopOptions != null) return false;
        }
        return true;
    }


    private int qopOptionsHash()
    {
        int result = 0;
        if (qopOptions != null)
        {
            for (int i = 0; i < qopOptions.length; i++)
            {
                // Order-sensitive like equals; null entries contribute zero.
                result = result * 29 + (qopOptions[i] != null ? qopOptions[i].hashCode() : 0);
            }
        }
        return result;
    }


    
     public  int hashCode()
    {
        // Folds every field into the hash with multiplier 29, starting from the realm hash.
        int result = (realm != null ? realm.hashCode() : 0);
        result = result * 29 + (domain != null ? domain.hashCode() : 0);
        result = result * 29 + (nonce != null ? nonce.hashCode() : 0);
        result = result * 29 + (opaque != null ? opaque.hashCode() : 0);
        result = result * 29 + (stale != null ? stale.hashCode() : 0);
        result = result * 29 + (algorithm != null ? algorithm.hashCode() : 0);
        result = result * 29 + qopOptionsHash();
        return result;
    }


    
     public  Object clone() {
        DigestChallenge dc = (DigestChallenge)(super.clone());
        if (qopOptions != null)
        {
            // The qop array is cloned so the copy and the original do not share it; the other
            // fields hold immutable String and Boolean values.
            dc.qopOptions = qopOptions.clone();
        }
        return dc;
    }

}
