/*
 * Holds one codec entry: its name, payload type and parameter string, jitter buffer size and
 * ptime, and four echo, noise and VAD tuning numbers. Every setter stores its argument unchanged,
 * with no range checks, so any int is kept, including a negative one.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v4;

import java.io.Serializable;

public class Codec implements Serializable {
    private String cdc; // codec
    private int pt; // payload type
    private String pr; // params

    /**
     * All int members default to 0 when not set. An entry built with only setCdc prints
     * payloadType=0, jitterBufferSize=0 and zero for each remaining number.
     */
    private int jbs; // jitter buffer size
    private int ptm; // ptime

    private int ect; // echo cancellation type
    private int ecp; // echo cancellation param
    private int nsp; // noise suppression param
    private int vadp; // vad param

    public String getCdc() {
        return cdc;
    }

    public void setCdc(String cdc) {
        this.cdc = cdc;
    }

    public int getPt() {
        return pt;
    }

    public void setPt(int pt) {
        this.pt = pt;
    }

    public String getPr() {
        return pr;
    }

    public void setPr(String pr) {
        this.pr = pr;
    }

    public int getJbs() {
        return jbs;
    }

    public void setJbs(int jbs) {
        this.jbs = jbs;
    }

    public int getPtm() {
        return ptm;
    }

    public void setPtm(int ptm) {
        this.ptm = ptm;
    }

    public int getEct() {
        return ect;
    }

    public void setEct(int ect) {
        this.ect = ect;
    }

    public int getEcp() {
        return ecp;
    }

    public void setEcp(int ecp) {
        this.ecp = ecp;
    }

    public int getNsp() {
        return nsp;
    }

    public void setNsp(int nsp) {
        this.nsp = nsp;
    }

    public int getVadp() {
        return vadp;
    }

    public void setVadp(int vadp) {
        this.vadp = vadp;
    }

    /**
     * Quotes only the two string members, so a codec whose params were never set prints
     * params='null', while the seven numeric members print as plain numbers.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("Codec");
        sb.append("{codec='").append(cdc).append('\'');
        sb.append(", payloadType=").append(pt);
        sb.append(", params='").append(pr).append('\'');
        sb.append(", jitterBufferSize=").append(jbs);
        sb.append(", ptime=").append(ptm);
        sb.append(", echoCancellationType=").append(ect);
        sb.append(", echoCancellationParam=").append(ecp);
        sb.append(", noiseSupressionParam=").append(nsp);
        sb.append(", vadParam=").append(vadp);
        sb.append('}');
        return sb.toString();
    }
}
