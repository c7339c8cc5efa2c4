/*
 * Holds two strings, op and ap, and an int, noctr, in a serializable bean with plain getters and
 * setters. Nothing in this class applies these values to any number.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v4;

import java.io.Serializable;

public class PrefixManipulator implements Serializable {
    private String op;
    private String ap;
    /**
     * noctr defaults to 0 until setNoctr is called.
     */
    private int noctr;

    public PrefixManipulator() {
    }

    public String getOp() {
        return this.op;
    }

    public void setOp(String op) {
        this.op = op;
    }

    public String getAp() {
        return this.ap;
    }

    public void setAp(String ap) {
        this.ap = ap;
    }

    public int getNoctr() {
        return this.noctr;
    }

    public void setNoctr(int noctr) {
        this.noctr = noctr;
    }
}
