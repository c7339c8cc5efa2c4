package com.oblezo.sip.stack.message.auth;

import com.oblezo.sip.stack.message.SipRequest;

/**
 * Application  callback used to perform server  authentication. This method is an optional hook and it
 * is called to validate a server authentication credential.
 *
 */
 public  interface CheckServerAuthCallback {

    /**
     * Hook to check if an authentication request passed.
     * @param request SipRequest object.
     * @param credential Credential object against which to check authentication.
     * @return true if authenticated, false otherwise.
     */
     boolean authenticationPassed(SipRequest request, DigestCredential credential);
}
