package com.oblezo.sip.stack.message.auth;

/**
 * Credentials of one realm: realm, user id and password.
 * An empty realm ("") stands for the default realm.
 */
public class SecurityTriad {

    private final String realm;
    private final String userId;
    private final String password;

    public SecurityTriad(String realm, String userId, String password) {
        this.realm = realm;
        this.userId = userId;
        this.password = password;
    }

    public String getRealm() {
        return realm;
    }

    public String getUserId() {
        return userId;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public String toString() {
        return "SecurityTriad[realm=" + realm + ", userId=" + userId + "]";
    }
}
