/*
 * Describes one supported codec. The mime name, clock rate, channel count and preferred payload
 * type are fixed at construction. Optional fmtp parameters, with a flag for optional or required,
 * one extra attribute, a packet time and TCP setup details can be set later. The full-mime
 * constructor parses its values through OfferAnswerUtil and reads an fmtp parameter from the name.
 * toString() gives a readable summary, while getFullMimeName() gives the mime/clockRate[/channels]
 * form.
 */
package com.oblezo.sdp.util;

/** 
 * Class used to keep the configuration 
 * of a supported codec.
 */
public final class SupportedCodec
{
    private final String mime;

    private final int clockRate;
    private final int channels;

    /**
     * Null when no fmtp parameters apply.
     */
    private String fmtp;

    /**
     * The full-mime constructor sets true for "fmtp=" and false for "fmtp[must]="; toString()
     * writes the matching prefix back.
     */
    private boolean isOptionalFmtp;

    private final int preferredPt;

    /**
     * Only one extra attribute is held: setAttribute() replaces it, and a null attrName means
     * there is none.
     */
    private String attrName;
    private String attrValue;

    /**
     * 0 means unset, and toString() then leaves it out.
     */
    private int ptime;

    /**
     * Null means the codec is not TCP, which is what isTCP() tests.
     */
    TCPSetup tcpSetup;
    boolean newTcpConnection;


    public SupportedCodec(String mime, int clockRate, int channels, int preferredPt, 
                          String fmtp, boolean isOptionalFmtp)
    {
        this.isOptionalFmtp = true;

        this.mime = mime;
        this.clockRate = clockRate;
        this.channels = channels;
        this.preferredPt = preferredPt;
        this.fmtp = fmtp;
        this.isOptionalFmtp = isOptionalFmtp;
    }

    public SupportedCodec(String mime, int clockRate, int channels, int preferredPt)
    {
        this(mime, clockRate, channels, preferredPt, null, true);
    }

	/**
		@param fullMime Full mime name of codec, optionally with an "fmtp=" or "fmtp[must]=" parameter
		@param preferredPt Preferred payload type of the codec.
	*/
    public SupportedCodec(String fullMime, int preferredPt)
    {
        this(OfferAnswerUtil.getStandardMimeName(fullMime), 
             OfferAnswerUtil.getClockRate(fullMime),
             OfferAnswerUtil.getChannels(fullMime),
             preferredPt);

        // A null mime or a zero clock rate from OfferAnswerUtil means the full name could not be
        // parsed.
        if (mime == null || clockRate == 0) {
            throw new IllegalArgumentException("wrong full mime:" + fullMime);
        }


        // Only parameters starting with "fmtp=" or "fmtp[must]=" are used, and other parameters
        // are ignored. The substring offsets 5 and 11 are the lengths of those prefixes, so
        // "fmtp=annexb=no" stores "annexb=no" as optional.
        String param = OfferAnswerUtil.getParam(fullMime);
        if (param != null) {

            if (param.startsWith("fmtp=")) {

                String value = param.substring(5);
                setFmtp(value);
                setOptionalFmtp(true);

            } else if (param.startsWith("fmtp[must]=")) {

                String value = param.substring(11);
                setFmtp(value);
                setOptionalFmtp(false);
            }
        }
    }

	/**
	 * For example, PCMU/8000 with payload type 0 and no extras gives "PCMU/8000 <0> ".
	 */
	public String toString() {

        StringBuffer sb = new StringBuffer();

        sb.append(mime).append('/').append(clockRate);
        if (channels != 1) {
            sb.append('/').append(channels);
        }

        sb.append(" <").append(preferredPt).append("> ");
    
        if (fmtp != null) {
            if (isOptionalFmtp) {
                sb.append(";fmtp=");
            } else {
                sb.append(";fmtp[must]=");
            }
            sb.append(fmtp);
        }

        if (attrName != null) {
            sb.append("a=").append(attrName).append(':').append(attrValue);
        }

        if (ptime != 0) {
            sb.append(" ptime=").append(ptime);
        }

        if (isTCP()) {
            sb.append("TCP setup=").append(tcpSetup.name());
            sb.append(newTcpConnection? " new": " existing");
        }
            
        return sb.toString();
    }

    public String getMime() {
        return mime;
    }

    public int getClockRate() {
        return clockRate;
    }

    public int getChannels() {
        return channels;
    }

    public int getPreferredPt() {
        return preferredPt;
    }

    public int getPTime() {
        return ptime;
    }

    /**
     * Channels are appended only above one, so a mono codec gives "PCMU/8000".
     */
    public String getFullMimeName() {

        StringBuffer sb = new StringBuffer();

        sb.append(mime).append('/').append(clockRate);
        if (channels > 1) {
            sb.append('/').append(channels);
        }

        return sb.toString();
    }

    public String getFmtp() {
        return fmtp;
    }

    public boolean isOptionalFmtp() {
        return isOptionalFmtp;
    }

	public boolean isTCP() {
		return (tcpSetup != null);
    }

	public TCPSetup getTCPSetup() {
		return tcpSetup;
    }

	public boolean isNewTcpConnection() {
		return newTcpConnection;
    }

    public void setFmtp(String fmtp) {
        this.fmtp = fmtp;
    }

    public void setAttribute(String name, String value) {
        attrName = name;
        attrValue = value;
    }

    public boolean hasAttribute() {
        return attrName != null;
    }

    public String getAttributeName() {
        return attrName;
    }

    public String getAttributeValue() {
        return attrValue;
    }

    public void setOptionalFmtp(boolean set) {
        isOptionalFmtp = set;
    }

    public void setPTime(int ptime) {
        this.ptime = ptime;
    }

    /**
     * A non-null setup makes isTCP() true, and newTcpConnection chooses between "new" and
     * "existing" in toString().
     */
    public void setTCP(TCPSetup tcpSetup, boolean newTcpConnection) {
		this.tcpSetup = tcpSetup;
        this.newTcpConnection = newTcpConnection;
    }
}

// EOF
