/*
 * Holds one operator's settings as a serializable bean: country and operator strings, mcc and mnc
 * codes, ip, two boolean flags and the ka list of strings. It has a labelled toString but no
 * equals, so instances compare by identity.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v4;

import java.io.Serializable;
import java.util.List;

public class MobileOperator implements Serializable {
    private String cn;
    private String mcc;
    private String on;
    private String mnc;
    private String ip;
    /**
     * Both flags default to false until set.
     */
    private boolean alvc;
    private boolean amas;
    private List<String> ka;

    public MobileOperator() {
    }

    public String getCn() {
        return this.cn;
    }

    public void setCn(String cn) {
        this.cn = cn;
    }

    public String getMcc() {
        return this.mcc;
    }

    public void setMcc(String mcc) {
        this.mcc = mcc;
    }

    public String getOn() {
        return this.on;
    }

    public void setOn(String on) {
        this.on = on;
    }

    public String getMnc() {
        return this.mnc;
    }

    public void setMnc(String mnc) {
        this.mnc = mnc;
    }

    public String getIp() {
        return this.ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public boolean isAlvc() {
        return this.alvc;
    }

    public void setAlvc(boolean alvc) {
        this.alvc = alvc;
    }

    public boolean isAmas() {
        return this.amas;
    }

    public void setAmas(boolean amas) {
        this.amas = amas;
    }

    public List<String> getKa() {
        return this.ka;
    }

    /**
     * Keeps the given list itself rather than a copy, so later changes the caller makes to it show
     * through getKa and toString.
     */
    public void setKa(List<String> ka) {
        this.ka = ka;
    }

    /**
     * Prints fields under longer labels, for example cn as countryName, alvc as
     * allowLocalVoipCalls and ka as knownApns. A null ka prints as null.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("MobileOperator");
        sb.append("{countryName='").append(this.cn).append('\'');
        sb.append(", MCC='").append(this.mcc).append('\'');
        sb.append(", operatorName='").append(this.on).append('\'');
        sb.append(", MNC='").append(this.mnc).append('\'');
        sb.append(", internationalPrefix='").append(this.ip).append('\'');
        sb.append(", allowLocalVoipCalls=").append(this.alvc);
        sb.append(", allowManualApnSelection=").append(this.amas);
        sb.append(", knownApns=").append(this.ka);
        sb.append('}');
        return sb.toString();
    }
}
