/*
 * Carries a result as a serializable bean of two token strings, a boolean outcome and an
 * OperationFailureReasons value, with toString printing them under their short names.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v4;

import java.io.Serializable;

public class SmsResultWrapper implements Serializable {

    private String at;
    private String st;
    private boolean or;
    private OperationFailureReasons fr;

    /**
     * Sets only at; st stays null, or stays false and fr stays null until their setters run.
     */
    public SmsResultWrapper ( String authorizationToken ) {
        this.at = authorizationToken;
    }

    public SmsResultWrapper () {

    }

    public String getAt () {
        return at;
    }

    public void setAt ( String at ) {
        this.at = at;
    }

    public String getSt () {
        return st;
    }

    public void setSt ( String st ) {
        this.st = st;
    }

    public boolean isOr () {
        return or;
    }

    public void setOr ( boolean or ) {
        this.or = or;
    }

    public OperationFailureReasons getFr () {
        return fr;
    }

    public void setFr ( OperationFailureReasons fr ) {
        this.fr = fr;
    }

    @Override
    public String toString () {
        // The two string fields are quoted, so unset ones print as 'null'.
        return "SmsResultWrapper{" + "at='" + at + '\'' + ", st='" + st + '\'' + ", or=" + or + ", fr=" + fr + '}';
    }
}
