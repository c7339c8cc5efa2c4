/*
 * Carries the answer to a client information request: the authorization and server tokens, a
 * success flag with a failure reason, and update details. It repeats the token, result and update
 * members of ClientLoginResultWrapper under short names. It has no keep-alive, username or UI
 * update members, and adds release notes, an application key and a URL. Each member is set on its
 * own, and nothing ties ua to cu or to the update link.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v4;

import java.io.Serializable;

public class ClientInfoResultWrapper implements Serializable {
    private String at; // authorization token
    private String st; // server token
    /**
     * Defaults to false, so a wrapper built with either constructor reports failure until
     * setOr(true) is called, and fr stays null.
     */
    private boolean or; // operation result
    private OperationFailureReasons fr; // failure reason

    private boolean ua; // update available
    private boolean cu; // critical update
    private String uvfi; // update version full identifier
    private String ul; // update link
    private String urn; // update release notes
    private String fak; // facebook application key
    private String au; // ars url

    /**
     * Sets only at, so new ClientInfoResultWrapper("x") prints operationResult=false,
     * updateAvailable=false and 'null' for every other string member.
     */
    public ClientInfoResultWrapper(String authorizationToken) {
        this.at = authorizationToken;
    }

    /**
     * Together with the getter and setter pairs, this gives the class a JavaBeans shape. Property
     * names follow the accessors, so isOr and setOr expose a property named or.
     */
    public ClientInfoResultWrapper() {
    }

    public String getSt() {
        return st;
    }

    public void setSt(String st) {
        this.st = st;
    }

    public String getAt() {
        return at;
    }

    public void setAt(String at) {
        this.at = at;
    }

    public boolean isOr() {
        return or;
    }

    public void setOr(boolean or) {
        this.or = or;
    }

    public OperationFailureReasons getFr() {
        return fr;
    }

    public void setFr(OperationFailureReasons fr) {
        this.fr = fr;
    }

    public boolean isUa() {
        return ua;
    }

    public void setUa(boolean ua) {
        this.ua = ua;
    }

    public boolean isCu() {
        return cu;
    }

    public void setCu(boolean cu) {
        this.cu = cu;
    }

    public String getUvfi() {
        return uvfi;
    }

    public void setUvfi(String uvfi) {
        this.uvfi = uvfi;
    }

    public String getUl() {
        return ul;
    }

    public void setUl(String ul) {
        this.ul = ul;
    }

    public String getUrn() {
        return urn;
    }

    public void setUrn(String urn) {
        this.urn = urn;
    }

    public String getFak() {
        return fak;
    }

    public void setFak(String fak) {
        this.fak = fak;
    }

    public String getAu() {
        return au;
    }

    public void setAu(String au) {
        this.au = au;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("ClientInfoResultWrapper");
        sb.append("{authorizationToken='").append(at).append('\'');
        sb.append(", serverToken='").append(st).append('\'');
        sb.append(", operationResult=").append(or);
        sb.append(", failureReason=").append(fr);
        sb.append(", updateAvailable=").append(ua);
        sb.append(", criticalUpdate=").append(cu);
        sb.append(", updateVersionFullIdentifier='").append(uvfi).append('\'');
        sb.append(", updateLink='").append(ul).append('\'');
        sb.append(", updateReleaseNotes='").append(urn).append('\'');
        sb.append(", facebookApplicationKey='").append(fak).append('\'');
        sb.append(", arsUrl='").append(au).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
