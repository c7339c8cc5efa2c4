/*
 * Holds a mobile device's details as a Serializable value object: hardware and subscriber
 * identifiers, OS and platform identifiers, and a major.minor.patch version with a branch. equals
 * and hashCode both use all twelve fields, so two instances that match field by field act as the
 * same key in a map or set. When a field is added, both methods must change together.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v2;

import java.io.Serializable;

public class MobileDeviceInfo implements Serializable {
    private String imei;

    private String imsi;

    private String uuid;

    private String macAddress;

    private String deviceIdentifier;

    private String osIdentifier;

    /**
     * The three version parts are primitive ints, so an unset part reads as 0 and cannot be told
     * apart from an explicit 0.
     */
    private int versionMajor;

    private int versionMinor;

    private int versionPatch;

    private String versionBranch;

    private String platformIdentifier;

    private String msisdn;


    public String getPlatformIdentifier() {
        return platformIdentifier;
    }


    public void setPlatformIdentifier(String platformIdentifier) {
        this.platformIdentifier = platformIdentifier;
    }


    public int getVersionMajor() {
        return versionMajor;
    }


    public void setVersionMajor(int versionMajor) {
        this.versionMajor = versionMajor;
    }


    public int getVersionMinor() {
        return versionMinor;
    }


    public void setVersionMinor(int versionMinor) {
        this.versionMinor = versionMinor;
    }


    public int getVersionPatch() {
        return versionPatch;
    }


    public void setVersionPatch(int versionPatch) {
        this.versionPatch = versionPatch;
    }


    public String getVersionBranch() {
        return versionBranch;
    }


    public void setVersionBranch(String versionBranch) {
        this.versionBranch = versionBranch;
    }


    public String getOsIdentifier() {
        return osIdentifier;
    }


    public void setOsIdentifier(String osIdentifier) {
        this.osIdentifier = osIdentifier;
    }


    public String getImei() {
        return imei;
    }


    public void setImei(String imei) {
        this.imei = imei;
    }


    public String getImsi() {
        return imsi;
    }


    public void setImsi(String imsi) {
        this.imsi = imsi;
    }


    public String getUuid() {
        return uuid;
    }


    public void setUuid(String uuid) {
        this.uuid = uuid;
    }


    public String getMacAddress() {
        return macAddress;
    }


    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }


    public String getMsisdn() {
        return msisdn;
    }


    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }


    public String getDeviceIdentifier() {
        return deviceIdentifier;
    }


    public void setDeviceIdentifier(String deviceIdentifier) {
        this.deviceIdentifier = deviceIdentifier;
    }


    /**
     * Rejects any object whose runtime class differs, so even a subclass instance with identical
     * fields is never equal. The int version parts are compared first. Each string is then
     * compared null-safely: two nulls match, and null against a value does not. The first mismatch
     * returns false.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        MobileDeviceInfo that = (MobileDeviceInfo) o;

        if (versionMajor != that.versionMajor) {
            return false;
        }
        if (versionMinor != that.versionMinor) {
            return false;
        }
        if (versionPatch != that.versionPatch) {
            return false;
        }
        if (deviceIdentifier != null ? !deviceIdentifier.equals(that.deviceIdentifier) : that.deviceIdentifier != null) {
            return false;
        }
        if (imei != null ? !imei.equals(that.imei) : that.imei != null) {
            return false;
        }
        if (macAddress != null ? !macAddress.equals(that.macAddress) : that.macAddress != null) {
            return false;
        }
        if (imsi != null ? !imsi.equals(that.imsi) : that.imsi != null) {
            return false;
        }
        if (osIdentifier != null ? !osIdentifier.equals(that.osIdentifier) : that.osIdentifier != null) {
            return false;
        }
        if (platformIdentifier != null ? !platformIdentifier.equals(that.platformIdentifier) : that.platformIdentifier != null) {
            return false;
        }
        if (uuid != null ? !uuid.equals(that.uuid) : that.uuid != null) {
            return false;
        }
        if (msisdn != null ? !msisdn.equals(that.msisdn) : that.msisdn != null) {
            return false;
        }

        if (versionBranch != null ? !versionBranch.equals(that.versionBranch) : that.versionBranch != null) {
            return false;
        }

        return true;
    }


    /**
     * Folds the twelve fields into one int with the multiply-by-31-and-add pattern; a null string
     * adds 0, and int overflow wraps silently. With every string null and version 1.2.3, the
     * result stays 0 through the six leading strings. The version steps then give 1, 33 and 1026,
     * and the null branch and platform give 31806 and 985986.
     */
    @Override
    public int hashCode() {
        // The field order here differs from the order in equals. Only the set of fields has to
        // match equals, but reordering these lines changes the hash of every instance.
        int result = imei != null ? imei.hashCode() : 0;

        result = 31 * result + (macAddress != null ? macAddress.hashCode() : 0);
        result = 31 * result + (imsi != null ? imsi.hashCode() : 0);
        result = 31 * result + (uuid != null ? uuid.hashCode() : 0);
        result = 31 * result + (msisdn != null ? msisdn.hashCode() : 0);
        result = 31 * result + (deviceIdentifier != null ? deviceIdentifier.hashCode() : 0);
        result = 31 * result + (osIdentifier != null ? osIdentifier.hashCode() : 0);
        result = 31 * result + versionMajor;
        result = 31 * result + versionMinor;
        result = 31 * result + versionPatch;
        result = 31 * result + (versionBranch != null ? versionBranch.hashCode() : 0);
        result = 31 * result + (platformIdentifier != null ? platformIdentifier.hashCode() : 0);

        return result;
    }


    /**
     * Builds a one-line dump in which each string is wrapped in quotes, so a null field prints as
     * 'null'.
     */
    @Override
    public String toString() {
        return "MobileDeviceInfo{" +
                "imei='" + imei + '\'' +
                ", imsi='" + imsi + '\'' +
                ", uuid='" + uuid + '\'' +
                ", macAddress='" + macAddress + '\'' +
                ", deviceIdentifier='" + deviceIdentifier + '\'' +
                ", osIdentifier='" + osIdentifier + '\'' +
                ", versionMajor=" + versionMajor +
                ", versionMinor=" + versionMinor +
                ", versionPatch=" + versionPatch +
                ", versionBranch='" + versionBranch + '\'' +
                ", platformIdentifier='" + platformIdentifier + '\'' +
                '}';
    }
}
