/*
 * Describes a client device as a serializable bean: string identifiers plus a three-part numeric
 * version with a branch string and a pi value. fullVersionString joins the version parts into one
 * text. equals and hashCode both use all twelve fields, so two instances are equal only when every
 * identifier and version part matches, which keeps them consistent as keys in hash-based
 * collections.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v4;

import java.io.Serializable;

public class MobileDeviceInfo implements Serializable {
    private String imei;
    private String imsi;
    private String uuid;
    private String mac;
    private String msisdn;
    private String di;
    private String oi;
    /**
     * vmj, vmn and vpt default to 0, so an unset version reads as 0.0.0.
     */
    private int vmj;
    private int vmn;
    private int vpt;
    private String vbr;
    private String pi;

    public MobileDeviceInfo() {
    }

    public String getPi() {
        return this.pi;
    }

    public void setPi(String pi) {
        this.pi = pi;
    }

    public int getVmj() {
        return this.vmj;
    }

    public void setVmj(int vmj) {
        this.vmj = vmj;
    }

    public int getVmn() {
        return this.vmn;
    }

    public void setVmn(int vmn) {
        this.vmn = vmn;
    }

    public int getVpt() {
        return this.vpt;
    }

    public void setVpt(int vpt) {
        this.vpt = vpt;
    }

    public String getVbr() {
        return this.vbr;
    }

    public void setVbr(String vbr) {
        this.vbr = vbr;
    }

    public String getOi() {
        return this.oi;
    }

    public void setOi(String oi) {
        this.oi = oi;
    }

    public String getImei() {
        return this.imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getImsi() {
        return this.imsi;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public String getUuid() {
        return this.uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getMac() {
        return this.mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getMsisdn() {
        return this.msisdn;
    }

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }

    public String getDi() {
        return this.di;
    }

    public void setDi(String di) {
        this.di = di;
    }

    /**
     * Joins vmj, vmn, vpt and vbr with dots and adds pi after an underscore. For example, 4, 2, 1,
     * "rc" and "x" give 4.2.1.rc_x. String.valueOf turns a null vbr or pi into the text null, so a
     * fresh instance gives 0.0.0.null_null.
     */
    public String fullVersionString() {
        StringBuilder retVal = new StringBuilder();
        retVal.append(String.valueOf(this.vmj)).append('.');
        retVal.append(String.valueOf(this.vmn)).append('.');
        retVal.append(String.valueOf(this.vpt)).append('.');
        retVal.append(String.valueOf(this.vbr)).append('_');
        retVal.append(String.valueOf(this.pi));
        return retVal.toString();
    }

    /**
     * Requires exactly the same class, so a subclass instance never equals a plain
     * MobileDeviceInfo. The int version parts are compared before any of the strings.
     */
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        } else if(o != null && this.getClass() == o.getClass()) {
            MobileDeviceInfo that = (MobileDeviceInfo)o;
            if(this.vmj != that.vmj) {
                return false;
            } else if(this.vmn != that.vmn) {
                return false;
            } else if(this.vpt != that.vpt) {
                return false;
            } else if(this.di != null?!this.di.equals(that.di):that.di != null) {
                return false;
            } else if(this.imei != null?!this.imei.equals(that.imei):that.imei != null) {
                return false;
            } else if(this.mac != null?!this.mac.equals(that.mac):that.mac != null) {
                return false;
            } else if(this.imsi != null?!this.imsi.equals(that.imsi):that.imsi != null) {
                return false;
            } else if(this.oi != null?!this.oi.equals(that.oi):that.oi != null) {
                return false;
            } else if(this.pi != null?!this.pi.equals(that.pi):that.pi != null) {
                return false;
            } else if(this.uuid != null?!this.uuid.equals(that.uuid):that.uuid != null) {
                return false;
            } else if(this.msisdn != null?!this.msisdn.equals(that.msisdn):that.msisdn != null) {
                return false;
            } else {
                return this.vbr != null?this.vbr.equals(that.vbr):that.vbr == null;
            }
        } else {
            return false;
        }
    }

    /**
     * Folds the same twelve fields as equals, multiplying the running value by 31 before each
     * addition and using 0 for a null string, so equal instances always get equal hash codes. The
     * int arithmetic may overflow and wrap, which does no harm to hashing. The field order differs
     * from equals, which does not matter because both cover the same set.
     */
    public int hashCode() {
        int result = this.imei != null?this.imei.hashCode():0;
        result = 31 * result + (this.mac != null?this.mac.hashCode():0);
        result = 31 * result + (this.imsi != null?this.imsi.hashCode():0);
        result = 31 * result + (this.uuid != null?this.uuid.hashCode():0);
        result = 31 * result + (this.msisdn != null?this.msisdn.hashCode():0);
        result = 31 * result + (this.di != null?this.di.hashCode():0);
        result = 31 * result + (this.oi != null?this.oi.hashCode():0);
        result = 31 * result + this.vmj;
        result = 31 * result + this.vmn;
        result = 31 * result + this.vpt;
        result = 31 * result + (this.vbr != null?this.vbr.hashCode():0);
        result = 31 * result + (this.pi != null?this.pi.hashCode():0);
        return result;
    }

    /**
     * Labels each field with a longer name, for example mac as macAddress and pi as
     * platformIdentifier. Strings are quoted, so nulls show as 'null'.
     */
    public String toString() {
        return "MobileDeviceInfo{imei='" + this.imei + '\'' + ", imsi='" + this.imsi + '\'' + ", uuid='" + this.uuid + '\'' + ", macAddress='" + this.mac + '\'' + ", msisdn='" + this.msisdn + '\'' + ", deviceIdentifier='" + this.di + '\'' + ", osIdentifier='" + this.oi + '\'' + ", versionMajor=" + this.vmj + ", versionMinor=" + this.vmn + ", versionPatch=" + this.vpt + ", versionBranch='" + this.vbr + '\'' + ", platformIdentifier='" + this.pi + '\'' + '}';
    }
}
