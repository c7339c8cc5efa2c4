/*
 * Holds optional client settings in one serializable bean: two feature switches, a nested SIP
 * configuration, field-visibility rules, a service provider name, home and current network
 * operators and a debug instruction. Instances are filled through setters and carried as the acc
 * member of CombinedLoginResultWrapper and the additionalClientConfiguration member of
 * ConfigurationResultWrapper. No method checks or links its fields, so every combination is
 * accepted, including all members null.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v4;

import java.io.Serializable;

public class AdditionalClientConfiguration implements Serializable {
    /**
     * Both flags start false, so an instance built with the default constructor has upgrades and
     * call status notification off until a setter turns them on.
     */
    private boolean eu; // enable upgrades
    private boolean ecsn; // enable call status notification
    private SipConfiguration sc; // sip configuration

    private ConfigurationVisibility fv; // fields visibility
    private String spn; // service provider name
    private MobileOperator hnmo; // home network mobile operator
    private MobileOperator cnmo; // current network mobile operator

    private DebugInstruction di; // debug instruction

    public String getSpn() {
        return spn;
    }

    public void setSpn(String spn) {
        this.spn = spn;
    }

    public MobileOperator getHnmo() {
        return hnmo;
    }

    public void setHnmo(MobileOperator hnmo) {
        this.hnmo = hnmo;
    }

    public MobileOperator getCnmo() {
        return cnmo;
    }

    public void setCnmo(MobileOperator cnmo) {
        this.cnmo = cnmo;
    }

    public DebugInstruction getDi() {
        return di;
    }

    public void setDi(DebugInstruction di) {
        this.di = di;
    }

    public ConfigurationVisibility getFv() {
        return fv;
    }

    public void setFv(ConfigurationVisibility fv) {
        this.fv = fv;
    }

    public boolean isEu() {
        return eu;
    }

    public void setEu(boolean eu) {
        this.eu = eu;
    }

    public boolean isEcsn() {
        return ecsn;
    }

    public void setEcsn(boolean ecsn) {
        this.ecsn = ecsn;
    }

    public SipConfiguration getSc() {
        return sc;
    }

    public void setSc(SipConfiguration sc) {
        this.sc = sc;
    }

    /**
     * Prints each field under its long name rather than its short field name. Reference fields
     * that were never set show as null, and the provider name is quoted, so a missing name reads
     * serviceProviderName='null'. Nested objects add whatever their own toString returns.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("AdditionalClientConfiguration");
        sb.append("{enableUpgrades=").append(eu);
        sb.append(", enableCallStatusNotification=").append(ecsn);
        sb.append(", sipConfiguration=").append(sc);
        sb.append(", fieldsVisibility=").append(fv);
        sb.append(", serviceProviderName='").append(spn).append('\'');
        sb.append(", homeNetworkMobileOperator=").append(hnmo);
        sb.append(", currentNetworkMobileOperator=").append(cnmo);
        sb.append(", debugInstruction=").append(di);
        sb.append('}');
        return sb.toString();
    }
}
