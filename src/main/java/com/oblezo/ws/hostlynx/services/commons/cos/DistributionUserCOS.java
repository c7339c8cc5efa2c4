package com.oblezo.ws.hostlynx.services.commons.cos;

/**
 * Class-of-service settings of a distribution user.
 */
public final class DistributionUserCOS {

    private DistributionUserCOS() {
    }

    public enum FieldVisibilityStatus {
        VISIBLE, READ_ONLY, HIDDEN
    }
}
