/*
 * Enumerates operation outcomes, each pairing a readable message with an int code. NONE, whose
 * message is Accepted and code 200, is the constant that marks the absence of a failure.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v2;

public enum OperationFailureReasons {
    AUTHORIZATION_REQUIRED ("Authorization Required", 401),
    WRONG_AUTHORIZATION_TOKEN ("Wrong Authorization Token", 2),
    WRONG_DEVICE ("Wrong Device", 3),
    WRONG_VERSION ("Wrong Version", 9),
    PLATFORM_NOT_ALLOWED ("Platform Not Allowed", 10),
    LOGIN_REQUIRED ("Login is required", 4),
    USER_DOES_NOT_EXIST ("User not found", 404),
    USER_IS_LOCKED ("User is locked", 423),
    USER_HAS_EXPIRED ("User has expired", 9),
    ACCESS_DENIED ("Access denied", 400),
    INTERNAL_SERVER_ERROR ("Internal server error", 500),
    TEMPORARILY_NOT_AVAILABLE ("Temporarily Not Available", 480),
    NONE ("Accepted", 200),
    BILLING_REJECT ("Billing reject", 5),
    SMSC_REJECT ("SMSC reject", 6),
    NOT_IMPLEMENTED ("Not implemented", 7),
    GEOLOCATION_IS_NOT_ALLOWED ("Not allowed to login from this geo location", 8),
    MOBILE_OPERATOR_IS_NOT_ALLOWED ("Not allowed to login from current mobile operator", 11),
    TOO_MANY_ONLINE_IDENTIFIERS ("Too many online identifiers", 12);

    /**
     * The fields are not final and have setters. Each enum constant is a single shared instance,
     * so a setMessage or setCode call is seen by every holder of that constant for the rest of the
     * run.
     */
    private String message;
    private int code;


    OperationFailureReasons(String message, int code) {
        this.message = message;
        this.code = code;
    }


    public String getMessage() {
        return message;
    }


    public void setMessage(String message) {
        this.message = message;
    }


    public int getCode() {
        return code;
    }


    public void setCode(int code) {
        this.code = code;
    }
}
