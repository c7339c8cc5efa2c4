package com.oblezo.sip.stack.message.auth;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.ParseState;
import com.oblezo.sip.stack.message.SipHeaderWithParam;
import com.oblezo.sip.stack.message.SipRequest;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Digest Credential computation.
 *
 */
 public class DigestCredential extends Credential {

    
     public  DigestCredential()
    {
        super();
    }


    String username;

    String realm;

    String nonce;

    String uri;

    String response;

    String algorithm;

    String cnonce;

    String opaque;

    String qop;

    String nc;


    /**
     * Constructor given the sipRequest, digest challenge and userName and password.
     * @param request the Sip Request to which we are responding.
     * @param digestChallenge the received challenge.
     * @param userName -- user name given by the stack client.
     * @param password -- password for the user.
     */
     public  DigestCredential(SipRequest request, DigestChallenge digestChallenge,
            String userName, String password) throws SipException {
        // Every field is taken from the challenge and request, and the response is computed once
        // at the end. Later setter calls do not recompute the response.
        super();

        this.username = userName;
        this.realm = digestChallenge.getRealm();
        this.nonce = digestChallenge.getNonce();
        // The same uri string feeds both the hash and the uri parameter in generateBody, so the
        // server hashes what it receives.
        this.uri = request.getRequestURL().toString();
        this.opaque = digestChallenge.getOpaque();
        this.algorithm = digestChallenge.getAlgorithm();
        this.qop = null;
        // When the challenge offers both, auth is chosen over auth-int.
        if (digestChallenge.qopContains("auth"))
        {
            qop = "auth";
        }
        else if (digestChallenge.qopContains("auth-int"))
        {
            qop = "auth-int";
        }
        // Without qop, nc and cnonce stay null, so the response uses the short form and
        // generateBody omits both.
        if (this.qop != null)
        {
            // the following values are just some made up values.
            this.nc = "00000001";
            // A fresh cnonce is generated per credential, and nc is always the first count.
            this.cnonce = DigestChallenge.generateRandomString("Sample Vendor 2002");
        }
        this.response = DigestChallenge.createResponse(
            request,
            realm,
            username,
            password,
            algorithm,
            uri,
            nonce,
            qop,
            nc,
            cnonce);
    }


     /**
      * Lets the caller supply cnonce and nonce count, for reusing one challenge across several
      * requests. Both are ignored when the challenge offers no qop.
      */
     public  DigestCredential(SipRequest req, DigestChallenge challenge,
            String user, String password, String cnonce, long nc)
throws SipException {
    this.username = user;
    this.realm = challenge.getRealm();
    this.nonce = challenge.getNonce();
    this.uri = req.getRequestURL().toString();
    this.opaque = challenge.getOpaque();
    this.algorithm = challenge.getAlgorithm();
    this.qop = null;
    if (challenge.qopContains("auth"))
    {
        qop = "auth";
    }
    else if (challenge.qopContains("auth-int"))
    {
        qop = "auth-int";
    }
    if (this.qop != null)
    {
        this.cnonce = cnonce;
        // nonce count as 8 hex digits, zero padded
        String strNC = Long.toHexString(nc);
        StringBuilder sb = new StringBuilder();
        for (int i = 0, n = 8-strNC.length(); i < n; i++) sb.append('0');
        sb.append(strNC);
        this.nc = sb.toString();
    }
    this.response = DigestChallenge.createResponse(
        req,
        realm,
        username,
        password,
        algorithm,
        uri,
        nonce,
        qop,
        this.nc,
        this.cnonce);
}

    /**
     * Get the scheme.
     * @return Digest
     */
    
     public  String getScheme() {
    	return "Digest";
    }

    /**
     * Get the username parameters
     */
     public  String getUserName() {
    	return this.username;
    }

    /** Set the userName parameter
    * @param username
    */
    public void setUserName(String username) throws SipException {
    	this.change();
    	this.username = username;
    }

    /**
     * Get the realm parameter
     * @return the realm
     */
     public  String getRealm() {
    	return this.realm;
    }

    /** Set the realm.
     * @param realm to set
     */
     public  void setRealm(String realm) throws SipException {
    	this.change();
    	this.realm = realm;
    }

    /**
     * Get the nonce parameter
     * @return nonce
     */
     public  String getNonce() {
    	return this.nonce;
    }

    /** Set the nonce
     * @param nonce
     */
     public  void setNonce(String nonce) throws SipException {
    	this.change();
    	this.nonce = nonce;
    }

    /**
     * Get the uri parameter
      * @return uri
      */
     public  String getUri()
    {
    	return this.uri;
    }

    /** Set the uri parameter
     * @param uri
     */
     public  void setUri(String uri) throws SipException {
    	this.change();
    	this.uri = uri;
    }

    /**
     * Get the response string.
     * @return response
     */
     public  String getResponse() {
    	return this.response;
    }

    /** Set the response string
     * @param response
     */
     public  void setResponse(String response) throws SipException {
    	this.change();
    	this.response = response;
    }

    /**
     * Get the algorithm (return MD5 by default if this parameter
     * is not set)
     * @return the algorithm parameter
     */
     public  String getAlgorithmWithDefault() {
        return algorithm != null ? algorithm : "MD5";
    }

    /** Return true if the algorithm parameter is set
    * @return true if the algorithm is set , false otherwise
    */
    public boolean hasAlgorithm()
    {
        return this.algorithm != null;
    }

    /**
     * Get the algorithm (may return null if not set)
     * @return the algorithm parameter
     */
     public  String getAlgorithm() {
        return algorithm;
    }

    /** Set the algorithm parameter
     * @param algorithm
     */
     public  void setAlgorithm(String algorithm)
     	throws SipException {
    	this.change();
    	this.algorithm = algorithm;
    }

    /**
     * Get the cnonce parameter
     * @return
     */
     public  String getCnonce() {
    	return this.cnonce;

    }

    /** Set the cnonce parameter
     * @param cnonce
     */
     public  void setCnonce(String cnonce)
     	throws SipException {
    	this.change();
    	this.cnonce = cnonce;
    }

    /**
     * Get the opaque parameter
     * @return
     */
     public  String getOpaque() {
    	return this.opaque;
    }

    /** Set the opaque parameter
     * @param opaque
     */
     public  void setOpaque(String opaque)
     	throws SipException {
    	this.change();
    	this.opaque = opaque;
    }

    /**
     * Get the qop parameter
     * @return
     */
     public  String getQop() {
    	return this.qop;
    }

    /** Set the qop parameter
    * @param qop
    */
    public void setQop(String qop)
    	throws SipException {
    	this.change();
    	this.qop = qop;
    }

    /**
     * Get the nc parameter
     * @return
     */
     public  String getNc() {
    	return this.nc;
    }

    /** Set the nc parameter
     * @param nc
     */
     public  void setNc(String nc)
     	throws SipException {
    	this.change();
    	this.nc = nc;
    }

    /**
     * Return a formatted Authorization credential value.
     * @return credential header value.
     */
    
     public  String generateBody() {
        StringBuilder sb = new StringBuilder();
        // Username, realm, nonce and response are always written. Qop and nc are unquoted, while
        // cnonce, opaque and uri are quoted.
        sb.append("Digest ");
        sb.append("username=\"").append(username).append('"');
        sb.append(",realm=\"").append(realm).append('"');
        sb.append(",nonce=\"").append(nonce).append('"');
        sb.append(",response=\"").append(response).append('"');

        if (this.uri != null)
        {
            sb.append(",uri=\"").append(this.uri).append('"');
        }
        if (algorithm != null)
        {
            sb.append(",algorithm=").append(algorithm);
        }
        if (opaque != null)
        {
            sb.append(",opaque=\"").append(opaque).append('"');
        }
        if (qop != null)
        {
            sb.append(",qop=").append(qop);
        }
        if (nc != null)
        {
            sb.append(",nc=").append(nc);
        }
        if (cnonce != null)
        {
            sb.append(",cnonce=\"").append(cnonce).append('"');
        }
        return sb.toString();
    }

    
     public  String toString()
    {
        return generateBody();
    }


     public static  Credential parse(ParseState ps) throws SipException {
        ps.skipSpaces();
        DigestCredential dc;
        // Nothing after the scheme yields null, and check is skipped.
        if (ps.isEOL()) dc = null;
        else {
            dc = new DigestCredential();
            Map<String, String> parameters = new TreeMap<String, String>();
            SipHeaderWithParam.parseAuthenticationParameters(parameters, ps);
            Iterator<Map.Entry<String, String>> i = parameters.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry<String, String> entry = i.next();
                String name = entry.getKey();
                String value = entry.getValue();
                // Parameter names are matched case-sensitively, and unknown names are ignored.
                if (name.equals("username"))
                    dc.username = value;
                else if (name.equals("realm"))
                    dc.realm = value;
                else if (name.equals("nonce"))
                    dc.nonce = value;
                else if (name.equals("uri"))
                    dc.uri = value;
                else if (name.equals("response"))
                    dc.response = value;
                else if (name.equals("algorithm"))
                    dc.algorithm = value;
                else if (name.equals("cnonce"))
                    dc.cnonce = value;
                else if (name.equals("opaque"))
                    dc.opaque = value;
                else if (name.equals("qop"))
                    dc.qop = value;
                else if (name.equals("nc"))
                    dc.nc = value;
            }
            // Rejects parsed credentials missing any mandatory field, so callers never get a
            // half-filled credential.
            dc.check();
        }
        return dc;

    }


     /**
      * Only username, realm, nonce, response and uri are required. Algorithm, cnonce, opaque, qop
      * and nc may all be absent, even when qop is present.
      */
     void check() throws SipException {
        if (username == null)
        throw new SipException("no username");

        if (realm == null)
        throw new SipException("no realm");

        if (nonce == null)
        throw new SipException("no nonce");

        if (response == null)
        throw new SipException("no response");

        if (uri == null)
        throw new SipException("no uri");
    }


    private static boolean strEquals(String s1, String s2)
    {
        return s1 != null ? s1.equals(s2) : s2 == null;
    }


    
     public  boolean equals(Object that)
    {
        if (!(that instanceof DigestCredential)) return false;
        DigestCredential o = (DigestCredential)that;
        if (!strEquals(username, o.username)) return false;
        if (!strEquals(realm, o.realm)) return false;
        if (!strEquals(uri, o.uri)) return false;
        if (!strEquals(response, o.response)) return false;
        // Comparing defaulted algorithms makes a null algorithm equal to an explicit "MD5".
        if (!getAlgorithmWithDefault().equals(o.getAlgorithmWithDefault())) return false;
        if (!strEquals(nonce, o.nonce)) return false;
        if (!strEquals(cnonce, o.cnonce)) return false;
        if (!strEquals(qop, o.qop)) return false;
        if (!strEquals(nc, o.nc)) return false;
        if (!strEquals(opaque, o.opaque)) return false;
        return true;
    }


    
     public  int hashCode()
    {
        int result = (username != null ? username.hashCode() : 0);
        result = result * 29 + (realm != null ? realm.hashCode() : 0);
        result = result * 29 + (uri != null ? uri.hashCode() : 0);
        result = result * 29 + (response != null ? response.hashCode() : 0);
        result = result * 29 + (algorithm != null ? algorithm.hashCode() : 0);
        result = result * 29 + (nonce != null ? nonce.hashCode() : 0);
        result = result * 29 + (cnonce != null ? cnonce.hashCode() : 0);
        result = result * 29 + (qop != null ? qop.hashCode() : 0);
        result = result * 29 + (nc != null ? nc.hashCode() : 0);
        result = result * 29 + (opaque != null ? opaque.hashCode() : 0);
        return result;
    }

}
