/*
 * Serializable bean holding the outcome of a token request: a token string, an int, a boolean and
 * an OperationFailureReasons value, each read and written through a plain getter and setter.
 * toString prints them under the labels authorizationToken, authorizationField, operationResult
 * and failureReason.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v4.token;

import com.oblezo.ws.hostlynx.services.distribution.client.v4.OperationFailureReasons;

/**
 * Result of a token request. The short field names are part of the serialized form.
 */
public class TokenResultWrapper implements java.io.Serializable {
	/**
	 * Fields that are never set keep Java defaults: null for at and fr, 0 for af, false for or.
	 */
	private String at;
	private int af;
	private boolean or;
	private OperationFailureReasons fr;

    public TokenResultWrapper() {
    }
    
    /**
     * Sets only the token; the other three fields keep their defaults.
     */
    public TokenResultWrapper(String authorizationToken) {
        this.at = authorizationToken;
    }

    public String getAt() {
        return at;
    }

    public void setAt(String at) {
        this.at = at;
    }

    public int getAf() {
        return af;
    }

    public void setAf(int af) {
        this.af = af;
    }

    public boolean isOr() {
        return or;
    }

    public void setOr(boolean or) {
        this.or = or;
    }

    public OperationFailureReasons getFr() {
        return fr;
    }

    public void setFr(OperationFailureReasons fr) {
        this.fr = fr;
    }
    
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("TokenResultWrapper");
		// A null token or failure reason prints as the text null, because StringBuilder.append
		// handles null.
		sb.append("{authorizationToken='").append(at).append('\'');
		sb.append(", authorizationField=").append(af);
		sb.append(", operationResult=").append(or);
		sb.append(", failureReason=").append(fr);
		sb.append('}');
		return sb.toString();
	}
}
