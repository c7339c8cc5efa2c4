/*
 * Carries the result of a keepAlive call: two strings, a boolean, a failure value and an optional
 * list of ClientMessage items that is created only when the first message is added.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v4;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class KeepAliveResultWrapper implements Serializable {
    private String at;
    private String st;
    private boolean or;
    private List<ClientMessage> msg;
    private OperationFailureReasons fr;

    public KeepAliveResultWrapper() {
    }

    /**
     * Sets only at. The other fields keep their defaults of null or false until set.
     */
    public KeepAliveResultWrapper(String authorizationToken) {
        this.at = authorizationToken;
    }

    public List<ClientMessage> getMsg() {
        return this.msg;
    }

    /**
     * Creates the list on first use, so getMsg returns null rather than an empty list until a
     * message is added or setMsg is called. The method is package-private, so only code in this
     * package can append.
     */
    void addMessage(ClientMessage message) {
        if(this.msg == null) {
            this.msg = new ArrayList<>();
        }

        this.msg.add(message);
    }

    /**
     * Stores the given list itself rather than a copy, so later addMessage calls append into the
     * caller's list.
     */
    public void setMsg(List<ClientMessage> msg) {
        this.msg = msg;
    }

    public String getAt() {
        return this.at;
    }

    public void setAt(String at) {
        this.at = at;
    }

    public String getSt() {
        return this.st;
    }

    public void setSt(String st) {
        this.st = st;
    }

    public boolean isOr() {
        return this.or;
    }

    public void setOr(boolean or) {
        this.or = or;
    }

    public OperationFailureReasons getFr() {
        return this.fr;
    }

    public void setFr(OperationFailureReasons fr) {
        this.fr = fr;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("KeepAliveResultWrapper");
        sb.append("{at='").append(this.at).append('\'');
        sb.append(", st='").append(this.st).append('\'');
        sb.append(", or=").append(this.or);
        sb.append(", fr=").append(this.fr);
        // A null list prints as no messages, while an empty list prints as msg=[].
        if(this.msg != null) {
            sb.append(", msg=").append(this.msg);
        } else {
            sb.append(", no messages");
        }

        sb.append('}');
        return sb.toString();
    }
}
