/*
 * Merges a login result with the client's configuration in one object. It holds the token, result,
 * update, keep-alive, username, rejected-location and UI update data of ClientLoginResultWrapper
 * under short names, plus the basic and additional configuration objects that
 * ConfigurationResultWrapper carries. Accessors use the short names, so bean-based mapping sees
 * properties such as at, kasi and acc. Nothing links the configuration objects to or; either can
 * be present or null whatever the outcome.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v4;

import java.io.Serializable;

public class CombinedLoginResultWrapper implements Serializable {
    private String at; // authorization token
    private String st; // server token
    private boolean or; // operation result
    private OperationFailureReasons fr; // failure reason

    private boolean ua; // update available
    private boolean cu; // critical update
    private String uvfi; // update version full identifier
    private String ul; // update link

    /**
     * As in ClientLoginResultWrapper, the keep-alive pair starts at true and 60, so these values
     * appear in the output even when no setter is called.
     */
    private boolean eka = true; // enable keep alive
    private int kasi = 60; // keep alive seconds interval

    private SimplifiedBasicClientConfiguration cc; // client configuration
    private AdditionalClientConfiguration acc; // additional client configuration

    private String un; // username

    //time-to-live of rejected location
    private int rlttl;

    private UiInfoUpdate uiu; // ui info update


    public CombinedLoginResultWrapper() {
    }

    /**
     * The eka and kasi initializers run before this body. The token constructor therefore keeps
     * keep-alive at true and 60, and leaves every other member null, false or 0.
     */
    public CombinedLoginResultWrapper(String authorizationToken) {
        this.at = authorizationToken;
    }

    public SimplifiedBasicClientConfiguration getCc() {
        return cc;
    }

    public void setCc(SimplifiedBasicClientConfiguration cc) {
        this.cc = cc;
    }

    public AdditionalClientConfiguration getAcc() {
        return acc;
    }

    public void setAcc(AdditionalClientConfiguration acc) {
        this.acc = acc;
    }

    public boolean isEka() {
        return eka;
    }

    public void setEka(boolean eka) {
        this.eka = eka;
    }

    public int getKasi() {
        return kasi;
    }

    /**
     * Stored unchecked: setKasi(-5) keeps -5.
     */
    public void setKasi(int kasi) {
        this.kasi = kasi;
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

    public String getUn() {
        return un;
    }

    public void setUn(String un) {
        this.un = un;
    }

    public int getRlttl() {
        return rlttl;
    }

    public void setRlttl(int rlttl) {
        this.rlttl = rlttl;
    }

    public UiInfoUpdate getUiu() {
        return uiu;
    }

    public void setUiu(UiInfoUpdate uiu) {
        this.uiu = uiu;
    }

    /**
     * Builds the text by string concatenation rather than a StringBuilder, using the same label
     * style as the other wrappers and mapping each short field to its long name. Null members
     * print as null. The nested cc and acc print through their own toString, so acc adds the full
     * AdditionalClientConfiguration text.
     */
    @Override
    public String toString() {
        return "CombinedLoginResultWrapper{" +
                "authorizationToken='" + at + '\'' +
                ", serverToken='" + st + '\'' +
                ", operationResult=" + or +
                ", failureReason=" + fr +
                ", updateAvailable=" + ua +
                ", criticalUpdate=" + cu +
                ", updateVersionFullIdentifier='" + uvfi + '\'' +
                ", updateLink='" + ul + '\'' +
                ", enableKeepAlive=" + eka +
                ", keepAliveSecondsInterval=" + kasi +
                ", clientConfiguration=" + cc +
                ", additionalClientConfiguration=" + acc +
                ", username='" + un + '\'' +
                ", rejectedLocationTtl=" + rlttl +
                ", uiInfoUpdate=" + uiu +
                '}';
    }
}
