/*
 * Describes the outcome of a client login: tokens, a success flag with a failure reason, update
 * availability, keep-alive settings, UI update data, a username and a rejected-location
 * time-to-live. Unlike ClientInfoResultWrapper and CombinedLoginResultWrapper, it uses full field
 * names, so its accessors expose properties such as authorizationToken rather than at.
 * CombinedLoginResultWrapper carries the same members under short names, plus two configuration
 * objects. Callers build it with one of the constructors and fill the rest through setters; no
 * method validates or relates the values.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v4;

import java.io.Serializable;

public class ClientLoginResultWrapper implements Serializable {
    private String authorizationToken;
    private String serverToken;
    private boolean operationResult;
    private OperationFailureReasons failureReason;

    private boolean updateAvailable;
    private boolean criticalUpdate;
    private String updateVersionFullIdentifier;
    private String updateLink;

    /**
     * These two are the only members with non-default initial values. A result that never calls
     * their setters still carries enableKeepAlive=true and keepAliveSecondsInterval=60.
     */
    private boolean enableKeepAlive = true;
    private int keepAliveSecondsInterval = 60;

    private UiInfoUpdate uiInfoUpdate;

    private String username;

    //time-to-live of rejected location
    private int rejectedLocationTtl;

    /**
     * Leaves both tokens and the failure reason null and operationResult false.
     */
    public ClientLoginResultWrapper() {
    }

    /**
     * Field initializers run before this body, so keep-alive stays true at 60 seconds; only the
     * authorization token is taken from the argument.
     */
    public ClientLoginResultWrapper(String authorizationToken) {
        this.authorizationToken = authorizationToken;
    }

    public UiInfoUpdate getUiInfoUpdate() {
        return uiInfoUpdate;
    }

    public void setUiInfoUpdate(UiInfoUpdate uiInfoUpdate) {
        this.uiInfoUpdate = uiInfoUpdate;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public int getRejectedLocationTtl() {
        return rejectedLocationTtl;
    }

    public void setRejectedLocationTtl(int rejectedLocationTtl) {
        this.rejectedLocationTtl = rejectedLocationTtl;
    }

    public boolean isEnableKeepAlive() {
        return enableKeepAlive;
    }

    public void setEnableKeepAlive(boolean enableKeepAlive) {
        this.enableKeepAlive = enableKeepAlive;
    }

    public int getKeepAliveSecondsInterval() {
        return keepAliveSecondsInterval;
    }

    /**
     * Stores the value as given with no bound, so 0 or a negative interval is kept and printed
     * unchanged.
     */
    public void setKeepAliveSecondsInterval(int keepAliveSecondsInterval) {
        this.keepAliveSecondsInterval = keepAliveSecondsInterval;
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

    public boolean isUpdateAvailable() {
        return updateAvailable;
    }

    public void setUpdateAvailable(boolean updateAvailable) {
        this.updateAvailable = updateAvailable;
    }

    public boolean isCriticalUpdate() {
        return criticalUpdate;
    }

    public void setCriticalUpdate(boolean criticalUpdate) {
        this.criticalUpdate = criticalUpdate;
    }

    public String getUpdateVersionFullIdentifier() {
        return updateVersionFullIdentifier;
    }

    public void setUpdateVersionFullIdentifier(String updateVersionFullIdentifier) {
        this.updateVersionFullIdentifier = updateVersionFullIdentifier;
    }

    public String getUpdateLink() {
        return updateLink;
    }

    public void setUpdateLink(String updateLink) {
        this.updateLink = updateLink;
    }

    /**
     * Lists username and rejectedLocationTtl before uiInfoUpdate, which differs from the
     * declaration order. String members are quoted, so an unset username prints username='null',
     * while an unset uiInfoUpdate prints uiInfoUpdate=null.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("ClientLoginResultWrapper");
        sb.append("{authorizationToken='").append(authorizationToken).append('\'');
        sb.append(", serverToken='").append(serverToken).append('\'');
        sb.append(", operationResult=").append(operationResult);
        sb.append(", failureReason=").append(failureReason);
        sb.append(", updateAvailable=").append(updateAvailable);
        sb.append(", criticalUpdate=").append(criticalUpdate);
        sb.append(", updateVersionFullIdentifier='").append(updateVersionFullIdentifier).append('\'');
        sb.append(", updateLink='").append(updateLink).append('\'');
        sb.append(", enableKeepAlive=").append(enableKeepAlive);
        sb.append(", keepAliveSecondsInterval=").append(keepAliveSecondsInterval);
        sb.append(", username='").append(username).append('\'');
        sb.append(", rejectedLocationTtl=").append(rejectedLocationTtl);
        sb.append(", uiInfoUpdate=").append(uiInfoUpdate);
        sb.append('}');
        return sb.toString();
    }
}
