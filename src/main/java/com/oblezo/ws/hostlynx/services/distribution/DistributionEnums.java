/*
 * Groups the protocol's enums as nested types in a holder class that cannot be instantiated. Since
 * constants travel by name, renaming one changes what goes over the wire, while reordering them
 * does not.
 */
package com.oblezo.ws.hostlynx.services.distribution;

/**
 * Enumerations of the distribution (CMS) protocol. Hessian sends them by constant name.
 */
public final class DistributionEnums {

    private DistributionEnums() {
    }

    public enum FeatureTransportTypes {
        NONE, SIP, HTTP
    }

    public enum PresenceTypes {
        NONE, SIP, XMPP
    }

    public enum TwoStageDialingDeliveryMethod {
        DTMF, SMS, HTTP
    }

    public enum DtmfSendMode {
        RFC2833, INBAND, SIP_INFO
    }

    public enum AutoStartupMode {
        DISABLED, ON_BOOT
    }

    public enum ConnectionPolicy {
        ANY, WIFI_ONLY, MOBILE_ONLY
    }

    public enum ApnSelectionPolicy {
        DEFAULT, USER_SELECTED
    }

    public enum MobileTransports {
        GPRS, EDGE, UMTS, HSPA, LTE, WIFI
    }

    /**
     * Holds two values, while MobileTransports lists six, including WIFI.
     */
    public enum NetworkType {
        MOBILE, WIFI
    }
}
