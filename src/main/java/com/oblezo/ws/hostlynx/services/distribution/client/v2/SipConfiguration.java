/*
 * Holds connection settings for a soft switch: address, port and transport, domain, username and
 * authorization credentials, registrar expiry, and TCP encryption and ICE switches. It also holds
 * an optional compression endpoint and an RTP tunneling transport. Every accessor just reads or
 * writes one field, with no validation. There is no equals or hashCode, so two configurations
 * compare equal only when they are the same object.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v2;

import com.oblezo.mvutil.enums.TransportType;

import java.io.Serializable;

public class SipConfiguration implements Serializable {
    // Compression
    protected boolean enableCompressionIntegration;

    /**
     * The compression group and the RTP tunneling and ICE fields are protected, so subclasses and
     * classes in this package can set them directly, bypassing the setters; the remaining fields
     * are private.
     */
    protected String compressionIpAddress;

    /**
     * Ports are plain ints accepted without a range check, so a value outside 0 to 65535 is stored
     * as given, and 0 is the unset default.
     */
    protected int compressionPort;

    protected TransportType compressionTransport;


    /**
     * Set independently of enableCompressionIntegration; nothing here ties the tunneling transport
     * to the compression switch.
     */
    protected TransportType rtpTunnelingTransport;

    protected boolean enableIceSupport;

    private boolean useTcpEncryption;

    /**
     * A long that defaults to 0 when never set; this class fixes no unit for it.
     */
    private long registrarExpires;

    private String domainName;

    private String authorizationName;

    private String authorizationPassword;

    private TransportType softSwitchTransport;

    private String softSwitchAddress;

    private int softSwitchPort;

    /**
     * Separate from authorizationName; each is set on its own, and neither takes its value from
     * the other.
     */
    private String username;



    public boolean isEnableCompressionIntegration() {
        return enableCompressionIntegration;
    }


    public void setEnableCompressionIntegration(boolean enableCompressionIntegration) {
        this.enableCompressionIntegration = enableCompressionIntegration;
    }


    public String getCompressionIpAddress() {
        return compressionIpAddress;
    }


    public void setCompressionIpAddress(String compressionIpAddress) {
        this.compressionIpAddress = compressionIpAddress;
    }


    public int getCompressionPort() {
        return compressionPort;
    }


    public void setCompressionPort(int compressionPort) {
        this.compressionPort = compressionPort;
    }


    public TransportType getCompressionTransport() {
        return compressionTransport;
    }


    public void setCompressionTransport(TransportType compressionTransport) {
        this.compressionTransport = compressionTransport;
    }


    public TransportType getRtpTunnelingTransport() {
        return rtpTunnelingTransport;
    }


    public void setRtpTunnelingTransport(TransportType rtpTunnelingTransport) {
        this.rtpTunnelingTransport = rtpTunnelingTransport;
    }


    public boolean isEnableIceSupport() {
        return enableIceSupport;
    }


    public void setEnableIceSupport(boolean enableIceSupport) {
        this.enableIceSupport = enableIceSupport;
    }


    public TransportType getSoftSwitchTransport() {
        return softSwitchTransport;
    }


    public void setSoftSwitchTransport(TransportType softSwitchTransport) {
        this.softSwitchTransport = softSwitchTransport;
    }


    public String getUsername() {
        return username;
    }


    public void setUsername(String username) {
        this.username = username;
    }


    public String getAuthorizationName() {
        return authorizationName;
    }


    public void setAuthorizationName(String authorizationName) {
        this.authorizationName = authorizationName;
    }


    public String getAuthorizationPassword() {
        return authorizationPassword;
    }


    public void setAuthorizationPassword(String authorizationPassword) {
        this.authorizationPassword = authorizationPassword;
    }


    public String getDomainName() {
        return domainName;
    }


    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }


    public String getSoftSwitchAddress() {
        return softSwitchAddress;
    }


    public void setSoftSwitchAddress(String softSwitchAddress) {
        this.softSwitchAddress = softSwitchAddress;
    }


    public int getSoftSwitchPort() {
        return softSwitchPort;
    }


    public void setSoftSwitchPort(int softSwitchPort) {
        this.softSwitchPort = softSwitchPort;
    }


    public boolean isUseTcpEncryption() {
        return useTcpEncryption;
    }


    public void setUseTcpEncryption(boolean useTcpEncryption) {
        this.useTcpEncryption = useTcpEncryption;
    }


    public long getRegistrarExpires() {
        return registrarExpires;
    }


    public void setRegistrarExpires(long registrarExpires) {
        this.registrarExpires = registrarExpires;
    }
}
