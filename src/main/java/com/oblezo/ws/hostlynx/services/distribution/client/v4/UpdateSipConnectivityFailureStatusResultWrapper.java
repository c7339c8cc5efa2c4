/*
 * Carries a result as a serializable bean of two token strings, a boolean outcome and an
 * OperationFailureReasons value. It matches SmsResultWrapper field for field but uses full names
 * and has no toString override, so printing it yields Object's default class-name-and-hash text.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v4;

import java.io.Serializable;

public class UpdateSipConnectivityFailureStatusResultWrapper implements Serializable {

    private String authorizationToken;
    private String serverToken;
    private boolean operationResult;
    private OperationFailureReasons failureReason;

    /**
     * Sets only the authorization token; serverToken and failureReason stay null and
     * operationResult stays false until set.
     */
    public UpdateSipConnectivityFailureStatusResultWrapper ( String authorizationToken ) {
        this.authorizationToken = authorizationToken;
    }

    public UpdateSipConnectivityFailureStatusResultWrapper () {
    }

    public String getAuthorizationToken () {
        return authorizationToken;
    }

    public void setAuthorizationToken ( String authorizationToken ) {
        this.authorizationToken = authorizationToken;
    }

    public String getServerToken () {
        return serverToken;
    }

    public void setServerToken ( String serverToken ) {
        this.serverToken = serverToken;
    }

    public boolean isOperationResult () {
        return operationResult;
    }

    public void setOperationResult ( boolean operationResult ) {
        this.operationResult = operationResult;
    }

    public OperationFailureReasons getFailureReason () {
        return failureReason;
    }

    public void setFailureReason ( OperationFailureReasons failureReason ) {
        this.failureReason = failureReason;
    }
}
