/*
 * Returns client configuration to a caller: the two tokens, a success flag with a failure reason,
 * and the basic and additional configuration objects. It carries the configuration half of
 * CombinedLoginResultWrapper, without the login, update and keep-alive members. Fields use full
 * names, so its bean properties are authorizationToken, clientConfiguration and so on.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v4;

import java.io.Serializable;

public class ConfigurationResultWrapper implements Serializable {
    private String authorizationToken;
    private String serverToken;
    /**
     * Starts false, and failureReason starts null, so a new wrapper is a failure without a reason.
     * The two are set independently, and nothing keeps them consistent.
     */
    private boolean operationResult;
    private OperationFailureReasons failureReason;

    private SimplifiedBasicClientConfiguration clientConfiguration;
    private AdditionalClientConfiguration additionalClientConfiguration;

    public ConfigurationResultWrapper() {
    }

    /**
     * Sets only the authorization token; the server token and both configuration objects stay null
     * until their setters run.
     */
    public ConfigurationResultWrapper(String authorizationToken) {
        this.authorizationToken = authorizationToken;
    }

    public String getServerToken() {
        return serverToken;
    }

    public void setServerToken(String serverToken) {
        this.serverToken = serverToken;
    }

    public String getAuthorizationToken() {
        return authorizationToken;
    }

    public void setAuthorizationToken(String authorizationToken) {
        this.authorizationToken = authorizationToken;
    }

    public boolean isOperationResult() {
        return operationResult;
    }

    public void setOperationResult(boolean operationResult) {
        this.operationResult = operationResult;
    }

    public OperationFailureReasons getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(OperationFailureReasons failureReason) {
        this.failureReason = failureReason;
    }

    public SimplifiedBasicClientConfiguration getClientConfiguration() {
        return clientConfiguration;
    }

    public void setClientConfiguration(SimplifiedBasicClientConfiguration clientConfiguration) {
        this.clientConfiguration = clientConfiguration;
    }

    public AdditionalClientConfiguration getAdditionalClientConfiguration() {
        return additionalClientConfiguration;
    }

    public void setAdditionalClientConfiguration(AdditionalClientConfiguration additionalClientConfiguration) {
        this.additionalClientConfiguration = additionalClientConfiguration;
    }

    /**
     * Prints the nested configurations through their own toString, and an unset one shows as
     * clientConfiguration=null. The two tokens are quoted, so a missing server token reads
     * serverToken='null'.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("ConfigurationResultWrapper");
        sb.append("{authorizationToken='").append(authorizationToken).append('\'');
        sb.append(", serverToken='").append(serverToken).append('\'');
        sb.append(", operationResult=").append(operationResult);
        sb.append(", failureReason=").append(failureReason);
        sb.append(", clientConfiguration=").append(clientConfiguration);
        sb.append(", additionalClientConfiguration=").append(additionalClientConfiguration);
        sb.append('}');
        return sb.toString();
    }
}
