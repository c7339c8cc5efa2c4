package com.oblezo.sip.stack.message.auth;

/**
 * Callbacks used by the stack to retrieve authenticator information. Applications
 * must implement this function.
 *
 */
 public  interface ClientAuthenticationCallbacks  {

    /**
     * Hook for security key triad used for direct password based authentication.
     * @param realm - security realm for which we need to compute the security triad.
     * @return - SecurityTriad to use to set up digest header.
     */
     SecurityTriad getSecurityTriad(String realm);
}
