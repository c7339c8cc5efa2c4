/*
 * Holds one set of debug settings as a serializable bean: three values typed by types nested in
 * the distribution package's own DebugInstruction class, two ints, a boolean and a string, each
 * read and written through a plain getter and setter, with toString giving a labelled one-line
 * dump.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v4;

import java.io.Serializable;

public class DebugInstruction implements Serializable {
    /**
     * The full package path is spelled out because this class has the same simple name,
     * DebugInstruction, as the class that declares these nested types, so importing that class
     * would clash with this class's own name.
     */
    private com.oblezo.ws.hostlynx.services.distribution.DebugInstruction.DebugUploadTriggerType utt;
    private com.oblezo.ws.hostlynx.services.distribution.DebugInstruction.DebugTriggerEvent te;
    private com.oblezo.ws.hostlynx.services.distribution.DebugInstruction.DebugLevel l;
    /**
     * The no-argument constructor assigns nothing, so until set, mtm and msb are 0, ts is false
     * and the reference fields are null.
     */
    private int mtm;
    private int msb;
    private boolean ts;
    private String uu;

    public DebugInstruction() {
    }

    public com.oblezo.ws.hostlynx.services.distribution.DebugInstruction.DebugUploadTriggerType getUtt() {
        return this.utt;
    }

    public void setUtt(com.oblezo.ws.hostlynx.services.distribution.DebugInstruction.DebugUploadTriggerType utt) {
        this.utt = utt;
    }

    public com.oblezo.ws.hostlynx.services.distribution.DebugInstruction.DebugTriggerEvent getTe() {
        return this.te;
    }

    public void setTe(com.oblezo.ws.hostlynx.services.distribution.DebugInstruction.DebugTriggerEvent te) {
        this.te = te;
    }

    public com.oblezo.ws.hostlynx.services.distribution.DebugInstruction.DebugLevel getL() {
        return this.l;
    }

    public void setL(com.oblezo.ws.hostlynx.services.distribution.DebugInstruction.DebugLevel l) {
        this.l = l;
    }

    public int getMtm() {
        return this.mtm;
    }

    public void setMtm(int mtm) {
        this.mtm = mtm;
    }

    public int getMsb() {
        return this.msb;
    }

    public void setMsb(int msb) {
        this.msb = msb;
    }

    public boolean isTs() {
        return this.ts;
    }

    public void setTs(boolean ts) {
        this.ts = ts;
    }

    public String getUu() {
        return this.uu;
    }

    public void setUu(String uu) {
        this.uu = uu;
    }

    /**
     * Prints each field under a longer label, for example mtm as maxTimeMinutes. The uu value is
     * quoted, so a null one shows as uploadUrl='null'.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("DebugInstruction");
        sb.append("{uploadTriggerType=").append(this.utt);
        sb.append(", triggerEvent=").append(this.te);
        sb.append(", level=").append(this.l);
        sb.append(", maxTimeMinutes=").append(this.mtm);
        sb.append(", maxSizeBytes=").append(this.msb);
        sb.append(", traceSockets=").append(this.ts);
        sb.append(", uploadUrl='").append(this.uu).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
