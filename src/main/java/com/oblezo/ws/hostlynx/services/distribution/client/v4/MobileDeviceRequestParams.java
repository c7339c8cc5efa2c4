/*
 * Bundles the data a device sends with each service call: tokens and a uid, a MobileDeviceInfo,
 * mcc and mnc strings, two float coordinates and two enum values from DistributionEnums. equals
 * and hashCode rest only on uid and mdi, so the tokens, network codes, coordinates and connection
 * values never affect equality.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v4;

import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;

import java.io.Serializable;

public class MobileDeviceRequestParams implements Serializable {
    private String at;
    private String ct;
    private String uid;
    private MobileDeviceInfo mdi;
    private String mcc;
    private String mnc;
    private float gpst;
    private float gpsn;
    private DistributionEnums.MobileTransports cnt;
    private DistributionEnums.NetworkType nt;

    /**
     * This is the only constructor, so every instance is created with a uid argument, which may
     * still be null. The other fields start as null or 0.0f.
     */
    public MobileDeviceRequestParams(String uid) {
        this.uid = uid;
    }

    public String getCt() {
        return this.ct;
    }

    public void setCt(String ct) {
        this.ct = ct;
    }

    public DistributionEnums.MobileTransports getCnt() {
        return this.cnt;
    }

    public void setCnt(DistributionEnums.MobileTransports cnt) {
        this.cnt = cnt;
    }

    public String getAt() {
        return this.at;
    }

    public void setAt(String at) {
        this.at = at;
    }

    public String getUid() {
        return this.uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public MobileDeviceInfo getMdi() {
        return this.mdi;
    }

    public void setMdi(MobileDeviceInfo mdi) {
        this.mdi = mdi;
    }

    public String getMcc() {
        return this.mcc;
    }

    public void setMcc(String mcc) {
        this.mcc = mcc;
    }

    public String getMnc() {
        return this.mnc;
    }

    public void setMnc(String mnc) {
        this.mnc = mnc;
    }

    public float getGpst() {
        return this.gpst;
    }

    public void setGpst(float gpst) {
        this.gpst = gpst;
    }

    public float getGpsn() {
        return this.gpsn;
    }

    public void setGpsn(float gpsn) {
        this.gpsn = gpsn;
    }

    public DistributionEnums.NetworkType getNt() {
        return this.nt;
    }

    public void setNt(DistributionEnums.NetworkType nt) {
        this.nt = nt;
    }

    /**
     * Compares only mdi and uid, each in a null-safe way, and requires exactly the same class. For
     * example, two requests with the same uid and equal device info but different at tokens or
     * gpst values are equal.
     */
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        } else if(o != null && this.getClass() == o.getClass()) {
            MobileDeviceRequestParams that = (MobileDeviceRequestParams)o;
            return (this.mdi != null?this.mdi.equals(that.mdi):that.mdi == null) && (this.uid != null?this.uid.equals(that.uid):that.uid == null);
        } else {
            return false;
        }
    }

    /**
     * Uses the same two fields as equals: the uid hash first, then 31 times that plus the mdi
     * hash, with 0 for either when null. This keeps the hashes of equal objects equal.
     */
    public int hashCode() {
        int result = this.uid != null?this.uid.hashCode():0;
        result = 31 * result + (this.mdi != null?this.mdi.hashCode():0);
        return result;
    }

    /**
     * Prints every field, including those ignored by equals, under longer labels such as authToken
     * for at.
     */
    public String toString() {
        return "MobileDeviceRequestParams{authToken='" + this.at + '\'' + ", clientToken='" + this.ct + '\'' + ", uniqueUserIdentifier='" + this.uid + '\'' + ", mobileDeviceInfo=" + this.mdi + ", mcc='" + this.mcc + '\'' + ", mnc='" + this.mnc + '\'' + ", gpsLatitude=" + this.gpst + ", gpsLongitude=" + this.gpsn + ", connectionType=" + this.cnt + ", networkType=" + this.nt + '}';
    }
}
