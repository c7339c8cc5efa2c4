/*
 * Contract for fetching a token result, with failures raised as Hessian service exceptions.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v4.token;

import com.caucho.hessian.io.HessianServiceException;

public interface DistributionHessianClientTokenService {
    public TokenResultWrapper getToken() throws HessianServiceException;
}
