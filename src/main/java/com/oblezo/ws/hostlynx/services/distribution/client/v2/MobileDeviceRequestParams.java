/*
 * Bundles what a device sends with a request: client and auth tokens, a user identifier, the
 * nested MobileDeviceInfo, the mcc and mnc values and GPS coordinates. Its identity is narrower
 * than its contents, because equals and hashCode look only at the user identifier and the device
 * info.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v2;

import java.io.Serializable;

public class MobileDeviceRequestParams implements Serializable {
    private String clientToken;

    private String authToken;

    private String uniqueUserIdentifier;

    private MobileDeviceInfo mobileDeviceInfo;

    /**
     * Primitive ints and floats default to 0, so a request built without them carries 0 for mcc
     * and mnc and 0.0 for both coordinates.
     */
    private int mcc;
    private int mnc;

    private float gpsLatitude;
    private float gpsLongitude;


    public String getClientToken() {
        return clientToken;
    }


    public void setClientToken(String clientToken) {
        this.clientToken = clientToken;
    }


    public String getAuthToken() {
        return authToken;
    }


    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }


    public String getUniqueUserIdentifier() {
        return uniqueUserIdentifier;
    }


    public void setUniqueUserIdentifier(String uniqueUserIdentifier) {
        this.uniqueUserIdentifier = uniqueUserIdentifier;
    }


    public MobileDeviceInfo getMobileDeviceInfo() {
        return mobileDeviceInfo;
    }


    public void setMobileDeviceInfo(MobileDeviceInfo mobileDeviceInfo) {
        this.mobileDeviceInfo = mobileDeviceInfo;
    }


    public int getMcc() {
        return mcc;
    }


    public void setMcc(int mcc) {
        this.mcc = mcc;
    }


    public int getMnc() {
        return mnc;
    }


    public void setMnc(int mnc) {
        this.mnc = mnc;
    }


    public float getGpsLatitude() {
        return gpsLatitude;
    }


    public void setGpsLatitude(float gpsLatitude) {
        this.gpsLatitude = gpsLatitude;
    }


    public float getGpsLongitude() {
        return gpsLongitude;
    }


    public void setGpsLongitude(float gpsLongitude) {
        this.gpsLongitude = gpsLongitude;
    }


    /**
     * Two requests that differ only in tokens, mcc, mnc or coordinates are still equal when their
     * user identifier and device info match. The device info check delegates to
     * MobileDeviceInfo.equals, so all twelve of its fields count.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        MobileDeviceRequestParams that = (MobileDeviceRequestParams) o;

        if (mobileDeviceInfo != null ? !mobileDeviceInfo.equals(that.mobileDeviceInfo) : that.mobileDeviceInfo != null) {
            return false;
        }
        if (uniqueUserIdentifier != null ? !uniqueUserIdentifier.equals(that.uniqueUserIdentifier) : that.uniqueUserIdentifier != null) {
            return false;
        }

        return true;
    }


    /**
     * Hashes the same two fields as equals, so equal requests share a hash. With a null identifier
     * and device info hashing to 985986, the result is 31 * 0 + 985986 = 985986.
     */
    @Override
    public int hashCode() {
        int result = uniqueUserIdentifier != null ? uniqueUserIdentifier.hashCode() : 0;

        result = 31 * result + (mobileDeviceInfo != null ? mobileDeviceInfo.hashCode() : 0);

        return result;
    }


    /**
     * Prints the tokens, the user identifier and the nested device info through its own toString;
     * mcc, mnc and the coordinates are left out.
     */
    @Override
    public String toString() {
        return "MobileDeviceRequestParams{" +
                "authToken='" + authToken + '\'' +
                ", clientToken='" + clientToken + '\'' +
                ", uniqueUserIdentifier='" + uniqueUserIdentifier + '\'' +
                ", mobileDeviceInfo=" + mobileDeviceInfo +
                '}';
    }
}
