/*
 * Holds one set of SIP connection settings as plain mutable fields with a getter and setter for
 * each, and renders them as text through toString. Nothing is validated and no defaults are set,
 * so callers may set fields in any order. The class is Serializable so instances can be written
 * and read as object streams.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v4;

import com.oblezo.mvutil.enums.TransportType;

import java.io.Serializable;

/**
 * Any field left unset keeps the Java default: null for String and TransportType, 0 for int and
 * long, and false for boolean.
 */
public class SipConfiguration implements Serializable {

    private String un;
    private String an;
    private String ap;
    private String dn;
    private String ssa;
    private int ssp;
    private TransportType sst;
    private boolean ute;
    private long re;
    /**
     * The fields from rtt onward are protected, so subclasses and classes in the same package can
     * reach them directly. The private fields above can only be reached through the accessors.
     */
    protected TransportType rtt;
    protected boolean eis;
    protected boolean eci;
    protected String cia;
    protected int cp;
    protected TransportType ct;

    public boolean isEci () {
        return eci;
    }

    public void setEci ( boolean eci ) {
        this.eci = eci;
    }

    public String getCia () {
        return cia;
    }

    public void setCia ( String cia ) {
        this.cia = cia;
    }

    public int getCp () {
        return cp;
    }

    public void setCp ( int cp ) {
        this.cp = cp;
    }

    public TransportType getCt () {
        return ct;
    }

    public void setCt ( TransportType ct ) {
        this.ct = ct;
    }

    public TransportType getRtt () {
        return rtt;
    }

    public void setRtt ( TransportType rtt ) {
        this.rtt = rtt;
    }

    public boolean isEis () {
        return eis;
    }

    public void setEis ( boolean eis ) {
        this.eis = eis;
    }

    public TransportType getSst () {
        return sst;
    }

    public void setSst ( TransportType sst ) {
        this.sst = sst;
    }

    public String getUn () {
        return un;
    }

    public void setUn ( String un ) {
        this.un = un;
    }

    public String getAn () {
        return an;
    }

    public void setAn ( String an ) {
        this.an = an;
    }

    public String getAp () {
        return ap;
    }

    public void setAp ( String ap ) {
        this.ap = ap;
    }

    public String getDn () {
        return dn;
    }

    public void setDn ( String dn ) {
        this.dn = dn;
    }

    public String getSsa () {
        return ssa;
    }

    public void setSsa ( String ssa ) {
        this.ssa = ssa;
    }

    public int getSsp () {
        return ssp;
    }

    public void setSsp ( int ssp ) {
        this.ssp = ssp;
    }

    public boolean isUte () {
        return ute;
    }

    public void setUte ( boolean ute ) {
        this.ute = ute;
    }

    public long getRe () {
        return re;
    }

    public void setRe ( long re ) {
        this.re = re;
    }

    @Override
    public String toString () {
        // Each field is appended under a readable label, and String values are wrapped in single
        // quotes. For example, un set to alice prints userName='alice', and an unset un prints
        // userName='null'.
        final StringBuilder sb = new StringBuilder();
        sb.append("SipConfiguration");
        sb.append("{userName='").append(un).append('\'');
        sb.append(", authorizationName='").append(an).append('\'');
        // The value of ap is never printed. A non-null password becomes '****' and a null one
        // prints 'null', so the text shows whether a password was set without revealing it.
        sb.append(", authorizationPassword='").append(ap == null ? null : "****").append('\'');
        sb.append(", domainName='").append(dn).append('\'');
        sb.append(", softSwitchAddress='").append(ssa).append('\'');
        sb.append(", softSwitchPort=").append(ssp);
        sb.append(", softSwitchTransport=").append(sst);
        sb.append(", useTcpEncryption=").append(ute);
        sb.append(", registrarExpires=").append(re);
        sb.append(", rtpTunnelingTransport=").append(rtt);
        sb.append(", enableIceSupport=").append(eis);
        sb.append(", enableCompressionIntegration=").append(eci);
        sb.append(", compressionIpAddress='").append(cia).append('\'');
        sb.append(", compressionPort=").append(cp);
        sb.append(", compressionTransport=").append(ct);
        sb.append('}');
        return sb.toString();
    }
}
