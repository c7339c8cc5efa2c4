/*
 * Declares the remote calls a device client makes on the distribution service, each taking a
 * MobileDeviceRequestParams and returning a result wrapper. combinedLogin has three forms: plain,
 * with a separate UiInfo, or with both bundled in one object.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v4;

import com.caucho.hessian.io.HessianServiceException;

public interface DistributionHessianClientService {
    SmsResultWrapper sendSms(MobileDeviceRequestParams params, String destination, String text);

    KeepAliveResultWrapper keepAlive(MobileDeviceRequestParams params);

    ConfigurationResultWrapper getConfiguration(MobileDeviceRequestParams params);

    ClientInfoResultWrapper getInfo(MobileDeviceRequestParams params);

    /**
     * Only the four login methods declare the checked HessianServiceException, so callers of these
     * must catch or propagate it, while callers of the other calls need not.
     */
    ClientLoginResultWrapper login(MobileDeviceRequestParams params) throws HessianServiceException;

    CombinedLoginResultWrapper combinedLogin(MobileDeviceRequestParams params) throws HessianServiceException;

    CombinedLoginResultWrapper combinedLogin(MobileDeviceRequestParams params, UiInfo uiInfo) throws HessianServiceException;

    CombinedLoginResultWrapper combinedLoginWithUiInfo(MobileDeviceRequestParamsWithUiInfo requestParams) throws HessianServiceException;
}
