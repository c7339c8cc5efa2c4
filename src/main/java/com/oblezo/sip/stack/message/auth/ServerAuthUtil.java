/*
 * Issues and checks SIP digest authentication on the server side. createAuthenticateHeader builds
 * a 401 or 407 challenge whose nonce comes from NonceUtil. On the returning request,
 * checkAuthentication or checkDetailedAuthentication picks the digest credential whose nonce
 * carries the expected prefix. They can optionally have NonceUtil check that nonce against the
 * call id and a time window, then leave the final decision to a CheckServerAuthCallback.
 * checkCredential recomputes the MD5 digest response from a known password and compares it with
 * the client's.
 */
package com.oblezo.sip.stack.message.auth;

import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.Authorization;
import com.oblezo.sip.stack.message.ProxyAuthenticate;
import com.oblezo.sip.stack.message.ProxyAuthorization;
import com.oblezo.sip.stack.message.SipHeader;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.WWWAuthenticate;

import java.security.MessageDigest;

public class
ServerAuthUtil {
    private static final String TAG = "ServerAuthUtil";

    private ServerAuthUtil() {}

    /**
     * Only 401 and 407 are accepted: 401 yields WWW-Authenticate and 407 Proxy-Authenticate, and
     * any other code throws the unchecked IllegalArgumentException before a nonce is made. The
     * nonce prefix "mv" is the one getCredential later requires when picking the credential out of
     * the request.
     */
    public static
    SipHeader
    createAuthenticateHeader(String as_CallId,int an_Code,String as_Realm) throws SipException {
        if(an_Code!=401&&an_Code!=407) {
           throw new
           IllegalArgumentException("code must be 401 or 407, not:"+an_Code);
           
        }
        DigestChallenge dc=createChallenge(as_Realm,as_CallId,"mv",null);
        
        return an_Code==401?
                new WWWAuthenticate(dc):new ProxyAuthenticate(dc);
    }

    /**
     * The nonce is made by NonceUtil from the current time, the call id, the prefix and the
     * optional key. The challenge offers MD5 and only the auth qop, and MD5 is the only algorithm
     * checkCredential accepts.
     */
    public static
    DigestChallenge
    createChallenge(String realm, String as_CallId, String prefix, String key) throws SipException {
        

        DigestChallenge dc=new DigestChallenge();
        long time=System.currentTimeMillis();
        String nonce=NonceUtil.createNonce(time,as_CallId,prefix,key);
        final String algo="MD5";
        
        dc.setNonce(nonce);
        dc.setRealm(realm);
        dc.setAlgorithm(algo);
        
        String qop="auth";
        dc.setQopOptions(new String[] {qop});
        return dc;
    }

    /**
     * Applies the same checks in the same order as checkAuthentication but reports the reason. A
     * null callback gives GENERAL_ERROR, and neither authorization header gives MISSING_HEADERS. A
     * rejected nonce gives INVALID_NONCE, a callback refusal gives INVALID_CREDENTIALS, and any
     * Throwable gives GENERAL_ERROR. Only the two INVALID_ results get the credential attached,
     * and it is stored per thread on the shared enum constant, so read it with getDigestCredential
     * on the calling thread.
     */
    public static
    AuthenticationResult
    checkDetailedAuthentication(SipRequest as_Req,int an_ExpiresInMill,CheckServerAuthCallback
    an_CheckServerAuthCallback,boolean b_CheckNone) {
        AuthenticationResult result;
        if(an_CheckServerAuthCallback==null){
            result=AuthenticationResult.GENERAL_ERROR;
        }
        else if(!as_Req.hasAuthorization()&&!as_Req.hasProxyAuthorization()) {
            result=AuthenticationResult.MISSING_HEADERS;
            
        }
        else {
            try{
                // Null when no digest credential's nonce starts with the prefix; with nonce
                // checking on, that ends as INVALID_NONCE, otherwise the null reaches the
                // callback.
                DigestCredential credential=getCredential(as_Req,"mv");
                if(b_CheckNone&&!checkNonce(as_Req,an_ExpiresInMill,credential)) {
                    result=AuthenticationResult.INVALID_NONCE;
                    result.setDigestCredential(credential);
                }
                else if(an_CheckServerAuthCallback.authenticationPassed(as_Req,credential)) {
                    result=AuthenticationResult.SUCCESSFUL;
                }
                else {
                    Log.e(TAG,"Wrong credential: "+credential);
                    result=AuthenticationResult.INVALID_CREDENTIALS;
                    result.setDigestCredential(credential);
                }
            }
            catch(Throwable e){
                Log.e(TAG,"checkAuthentication error",e);
                result=AuthenticationResult.GENERAL_ERROR;
            }
            
        }
        return result;
    }

    /**
     * Every path except a passing callback returns false. The nonce is checked before the
     * callback, so a nonce that NonceUtil rejects never reaches the callback.
     */
    public static
    boolean
    checkAuthentication(SipRequest as_Req, int an_ExpiresInMill,
    CheckServerAuthCallback an_CheckServerAuthCallback,boolean b_CheckNone) {
        boolean authResult;
        if(an_CheckServerAuthCallback==null){
            authResult=false;
        }
        else if(!as_Req.hasAuthorization()&&!as_Req.hasProxyAuthorization()) {
            authResult=false;
            
        }
        else {
            try{
                DigestCredential credential=getCredential(as_Req,"mv");
                if(b_CheckNone&&!checkNonce(as_Req,an_ExpiresInMill,credential)) {
                    authResult=false;
                }
                else if(an_CheckServerAuthCallback
                    .authenticationPassed(as_Req,credential)) {
                    authResult=true;
                }
                else {
                    Log.w(TAG,"Wrong credential: "+credential);
                    authResult=false;
                }
            }
            catch(Throwable e){
                Log.e(TAG,"checkAuthentication error",e);
                authResult=false;
            }
            
        }
        return authResult;
    }
    /**
     * The nonce counts as valid only when NonceUtil.checkNonce returns OK for it, the request's
     * call id and a window ending now and starting an_ExpiresInMills earlier. For example, now =
     * 100000 and 30000 ms give a window of 70000 to 100000. A null credential is rejected without
     * calling NonceUtil.
     */
    private static
    boolean
    checkNonce(SipRequest as_Req,int an_ExpiresInMills,DigestCredential an_Credential) throws
    SipException {
        final boolean retval;
        

        if(an_Credential==null) {
            retval=false;
            
        }
        else {
            String as_Nonce=an_Credential.getNonce();
            String as_CallId=as_Req.getCallId();
            long ln_CurrentTime=System.currentTimeMillis();
            long ln_FirstDate=ln_CurrentTime-an_ExpiresInMills;
            long ln_LastDate=ln_CurrentTime;
            
            String realm="mv";
            String an_Salt=null;
        
            NonceUtil.CheckResult checkNonceResult=NonceUtil.checkNonce(as_Nonce,as_CallId,ln_FirstDate,ln_LastDate,realm,an_Salt);
            if(checkNonceResult!=NonceUtil.CheckResult.OK) {
                // The guard skips building the message string when debug logging is off.
                if(Log.isLoggable(TAG,Log.DEBUG)) {
                    Log.d(TAG,"Wrong nonce: "+ checkNonceResult);
                }
                retval=false;
                
            }
            else {
                retval=true;
                
            }
        }
        return retval;
    }

    /**
     * Authorization headers are searched first, and Proxy-Authorization only when none of them
     * matches. In each list the first digest credential whose nonce starts with ns_Prefix wins,
     * and null means neither list matched.
     */
    public static DigestCredential getCredential(SipMessage as_Message, String ns_Prefix) throws SipException {
        DigestCredential retval;
        

        Authorization[] as_Auth=as_Message.getAuthorizations();
        retval=getCredential(as_Auth,ns_Prefix);
        if(retval ==null) {
            ProxyAuthorization[] pa=as_Message.getProxyAuthorizations();
            retval =getCredential(pa,ns_Prefix);
            
        }
        return retval;
    }

  /**
   * Skips non-digest credentials and nonces that are null or lack the prefix; an empty array
   * yields null.
   */
  private static DigestCredential getCredential(Authorization[] auth, String as_Prefix) {
    for (int i = 0; i < auth.length; i++)
    {
      Credential c = auth[i].getCredential();
      if (c instanceof DigestCredential)
      {
        DigestCredential dc = (DigestCredential)c;
        String nonce = dc.getNonce();
        if ((nonce != null) && (nonce.startsWith(as_Prefix)))
          return dc;
      }
    }
    return null;
  }
  
    private static
    DigestCredential
    getCredential(ProxyAuthorization[] a,String as_Prefix) {
        for(int i=0;i<a.length;i++) {
            Credential c=a[i].getCredential();
            if(c instanceof DigestCredential){
                DigestCredential dc=(DigestCredential)c;
                String nonce=dc.getNonce();
                if(nonce!=null&&nonce.startsWith(as_Prefix)){
                    return dc;
                }
            }
        }
        return null;
        
    }

    /**
     * Fails before any hashing when the password is null, or when the credential's algorithm (with
     * its default applied) is not MD5, ignoring case. Otherwise it rebuilds the expected response
     * from the credential's own realm, user, nonce, uri, qop, nc and cnonce and needs an exact
     * match. A null from createResponse never equals a non-null response, so a failed hash also
     * gives false.
     */
    public static
    boolean
    checkCredential(SipRequest as_Req, DigestCredential an_Cred, String as_Password) {
       
        

        final boolean result;

        if(as_Password==null){
            Log.d(TAG,"Authentication failure - No password");
            result=false;
           
        }
        else if(!"MD5".equalsIgnoreCase(an_Cred.getAlgorithmWithDefault())) {
            Log.d(TAG,"Authentication failure - Wrong Algorithm");
            result=false;
        }
        else {
            String realm=an_Cred.getRealm();
            String username=an_Cred.getUserName();
            String nonce=an_Cred.getNonce();
            String uri=an_Cred.getUri();
            String qop=an_Cred.getQop();
            String nc=an_Cred.getNc();
            String cnonce=an_Cred.getCnonce();
            
            String rightResponse=createResponse(as_Req,realm,username,as_Password,"MD5",uri,nonce,qop,nc,cnonce);
            String credentialResponse=an_Cred.getResponse();
            result=credentialResponse.equals(rightResponse);
        }
        return result;
        
    }

    /**
     * Computes the response as MD5(A1:nonce:nc:cnonce:qop:A2) for qop auth or auth-int, otherwise
     * as MD5(A1:nonce:A2). Here A1 hashes user:realm:password and A2 hashes method:uri. The method
     * comes from the CSeq header, and strings become bytes in the platform default charset.
     */
    private static
    String
    createResponse(SipRequest as_Req,String realm,String username,String password,String algo,
    String uri,String nonce,String qop,String nc,String cnonce) {
        if(algo==null) {
            algo="MD5";
        }
        String response=null;
        try{
            String t=username+":"+realm+":"+password;
            MessageDigest d=MessageDigest.getInstance(algo);
            String a1=hexaString(d.digest(t.getBytes()));
            String t1=as_Req.getCSeq().getMethod()+":"+uri;
            d=MessageDigest.getInstance(algo);
            d.update(t1.getBytes());
            // auth-int also covers the message body
            if("auth-int".equalsIgnoreCase(qop)&&as_Req.hasBody()){
                d.update(as_Req.getBodyAsBytes());
            }
            String a2=hexaString(d.digest());
            StringBuilder a3_res=new StringBuilder();
            a3_res.append(a1);
            a3_res.append(':');
            a3_res.append(nonce);
            a3_res.append(':');
            // With a qop, nc, cnonce and qop are part of the digest
            if("auth".equalsIgnoreCase(qop) ||
                    "auth-int".equalsIgnoreCase(qop)){
                
                a3_res.append(nc).append(':');
                a3_res.append(cnonce).append(':');
                a3_res.append(qop).append(':');
            }
            a3_res.append(a2);
            d=MessageDigest.getInstance(algo);
            response=hexaString(d.digest(a3_res.toString().getBytes()));
        }
        // Any failure yields a null response
        catch(Throwable e){}
        return response;
        
    }

    /**
     * Writes two lowercase hex characters per byte, high nibble first, so a 16-byte MD5 digest
     * gives 32 characters. The mask matters because the byte is sign-extended: 0xA3 becomes
     * 0xFFFFFFA3, >>> 4 gives 0x0FFFFFFA, and & 0xF leaves 0xA, written 'a', followed by '3'.
     */
    private static
    String
    hexaString(byte[] digest) {
        StringBuilder response=new StringBuilder();
        for(int i=0;i<digest.length;i++) {
            response.append(hexaCharacter((digest[i]>>>4)&0xF));
            response.append(hexaCharacter((digest[i])&0xF));
        }
        return response.toString();
        
    }

    private static
    char
    hexaCharacter(int h) {
        char retval;
        

        switch(h){
            case 0:
                retval='0';
                break;
            case 1:
                retval='1';
                break;
            case 2:
                retval='2';
                break;
            case 3:
                retval='3';
                break;
            case 4:
                retval='4';
                break;
            case 5:
                retval='5';
                break;
            case 6:
                retval='6';
                break;
            case 7:
                retval='7';
                break;
            case 8:
                retval='8';
                break;
            case 9:
                retval='9';
                break;
            case 10:
                retval='a';
                break;
            case 11:
                retval='b';
                break;
            case 12:
                retval='c';
                break;
            case 13:
                retval='d';
                break;
            case 14:
                retval='e';
                break;
            case 15:
                retval='f';
                break;
            default:
                retval='?';
        }
        return retval;
        
    }


    public enum AuthenticationResult {
        SUCCESSFUL,
        MISSING_HEADERS,
        INVALID_NONCE,
        INVALID_CREDENTIALS,
        GENERAL_ERROR;

        /**
         * Each constant has one ThreadLocal, so a credential set by one thread is not seen by
         * others, although every caller shares the constant.
         */
        private final ThreadLocal<DigestCredential> digestCredential = new ThreadLocal<DigestCredential>();

        public DigestCredential getDigestCredential() {
            return digestCredential.get();
        }

        public void setDigestCredential(DigestCredential digestCredential) {
            this.digestCredential.set(digestCredential);
        }
    }
}
