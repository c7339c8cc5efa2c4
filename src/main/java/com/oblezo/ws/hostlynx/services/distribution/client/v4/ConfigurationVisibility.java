/*
 * Records one visibility status for each of seven client configuration fields: username,
 * authorization name and password, domain name, and the soft switch address, port and transport.
 * The status values are of type DistributionUserCOS.FieldVisibilityStatus from the commons
 * package. The class only stores them, with no default, check or relation between fields.
 * AdditionalClientConfiguration holds one instance as its fv member.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v4;

import com.oblezo.ws.hostlynx.services.commons.cos.DistributionUserCOS;

import java.io.Serializable;

public class ConfigurationVisibility implements Serializable {
    /**
     * Every member starts null, so an object built with the no-argument constructor gives no
     * status for any field. Code that dereferences a getter's result must expect null.
     */
    private DistributionUserCOS.FieldVisibilityStatus uv; // username visibility
    private DistributionUserCOS.FieldVisibilityStatus anv; // authorization name visibility
    private DistributionUserCOS.FieldVisibilityStatus apv; // authorization password visibility
    private DistributionUserCOS.FieldVisibilityStatus dnv; // domain name visibility
    private DistributionUserCOS.FieldVisibilityStatus ssav; // soft switch address visibility
    private DistributionUserCOS.FieldVisibilityStatus sspv; // soft switch port visibility
    private DistributionUserCOS.FieldVisibilityStatus sstv; // soft switch transport visibility

    /**
     * This explicit public no-argument constructor is the only constructor, so every status is
     * filled through its setter.
     */
    public ConfigurationVisibility() {
    }

    public DistributionUserCOS.FieldVisibilityStatus getUv() {
        return uv;
    }

    public void setUv(DistributionUserCOS.FieldVisibilityStatus uv) {
        this.uv = uv;
    }

    public DistributionUserCOS.FieldVisibilityStatus getAnv() {
        return anv;
    }

    public void setAnv(DistributionUserCOS.FieldVisibilityStatus anv) {
        this.anv = anv;
    }

    public DistributionUserCOS.FieldVisibilityStatus getApv() {
        return apv;
    }

    public void setApv(DistributionUserCOS.FieldVisibilityStatus apv) {
        this.apv = apv;
    }

    public DistributionUserCOS.FieldVisibilityStatus getDnv() {
        return dnv;
    }

    public void setDnv(DistributionUserCOS.FieldVisibilityStatus dnv) {
        this.dnv = dnv;
    }

    public DistributionUserCOS.FieldVisibilityStatus getSsav() {
        return ssav;
    }

    public void setSsav(DistributionUserCOS.FieldVisibilityStatus ssav) {
        this.ssav = ssav;
    }

    public DistributionUserCOS.FieldVisibilityStatus getSspv() {
        return sspv;
    }

    public void setSspv(DistributionUserCOS.FieldVisibilityStatus sspv) {
        this.sspv = sspv;
    }

    public DistributionUserCOS.FieldVisibilityStatus getSstv() {
        return sstv;
    }

    public void setSstv(DistributionUserCOS.FieldVisibilityStatus sstv) {
        this.sstv = sstv;
    }

    /**
     * Uses the long field names as labels and prints each status through its own toString. An
     * unset entry appears as, for example, domainNameVisibility=null.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("ConfigurationVisibility");
        sb.append("{usernameVisibility=").append(uv);
        sb.append(", authorizationNameVisibility=").append(anv);
        sb.append(", authorizationPasswordVisibility=").append(apv);
        sb.append(", domainNameVisibility=").append(dnv);
        sb.append(", softSwitchAddressVisibility=").append(ssav);
        sb.append(", softSwitchPortVisibility=").append(sspv);
        sb.append(", softSwitchTransportVisibility=").append(sstv);
        sb.append('}');
        return sb.toString();
    }
}
