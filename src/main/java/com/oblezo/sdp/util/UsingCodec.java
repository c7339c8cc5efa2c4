/*
 * Holds the negotiated parameters of one codec in a session: MIME name, clock rate, channels, a
 * payload type per direction, local and remote endpoints, packet times, direction flags and fmtp
 * strings. Most fields are final and set by the constructor; only the send packet time and the TCP
 * setup pair can change later, through setSendPTime and setTCP. toString and getFullMimeName
 * render the parameters, and isInactive decides from direction, hosts and ports whether media can
 * flow. equals and equalsWithoutSendRecv compare field by field, with strings compared
 * case-insensitively, and clone gives a field-for-field copy.
 */
package com.oblezo.sdp.util;

/**
 * This class is used to represent a codec in use.
 */
public final class UsingCodec implements Cloneable {

	private final String mime;
	private final int clockRate;
	private final int channels;
	private final int receivePt;
	private final int sendPt;
	private final String localHost;
	private final int localPort;
	private final String remoteHost;
	private final int remotePort;
	private final int receivePTime;
	/**
	 * Not final, so setSendPTime can change it after construction; toString leaves out a value of
	 * 0.
	 */
	private int sendPTime;
	private final boolean receive;
	private final boolean send;
	private final String localFmtp;
	private final String remoteFmtp;
	/**
	 * Null means the codec is not on TCP, which is what isTCP tests; newTcpConnection is only read
	 * by toString and equals while this is non-null.
	 */
	private TCPSetup tcpSetup;
	private boolean newTcpConnection;
	
	/**
	 * Stores every argument as given, with no checks; the TCP state starts as null and false until
	 * setTCP is called.
	 */
	public UsingCodec(
			String mime, int clockRate, int channels,
			int receivePt, int sendPt,
			String localHost, int localPort,
			String remoteHost, int remotePort,
			int receivePTime, int sendPTime,
			boolean receive, boolean send,
			String localFmtp, String remoteFmtp) {
		this.mime = mime;
		this.clockRate = clockRate;
		this.channels = channels;
		this.receivePt = receivePt;
		this.sendPt = sendPt;
		this.localHost = localHost;
		this.localPort = localPort;
		this.remoteHost = remoteHost;
		this.remotePort = remotePort;
		this.receivePTime = receivePTime;
		this.sendPTime = sendPTime;
		this.receive = receive;
		this.send = send;
		this.localFmtp = localFmtp;
		this.remoteFmtp = remoteFmtp;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(mime).append('/').append(clockRate);
		// The channel count is printed only above 1: mime "PCMU", clockRate 8000 and 1 channel
		// gives "PCMU/8000", while 2 channels gives "PCMU/8000/2".
		if (channels > 1)
			sb.append('/').append(channels);
		sb.append(" (");
		// One number is printed when both directions share a payload type, e.g. "(0)"; otherwise
		// receive comes first, then send, e.g. "(96,97)".
		if (receivePt == sendPt) {
			sb.append(receivePt);
		} else {
			sb.append(receivePt).append(',').append(sendPt);
		}
		sb.append(") ");
		sb.append(localHost).append(':').append(localPort);
		sb.append(' ');
		sb.append(remoteHost).append(':').append(remotePort);
		// The mode text is omitted whenever getSendRecvMode returns null.
		String sendRecvMode = OfferAnswerUtil.getSendRecvMode(receive, send);
		if (sendRecvMode != null)
			sb.append(' ').append(sendRecvMode);
		if (receivePTime != 0)
			sb.append(" rcvptime=").append(receivePTime);
		if (sendPTime != 0)
			sb.append(" sndptime=").append(sendPTime);
		if (localFmtp != null)
			sb.append(" local fmtp=").append(localFmtp);
		if (remoteFmtp != null)
			sb.append(" remote fmtp=").append(remoteFmtp);
		if (tcpSetup != null) {
			sb.append(" TCP setup=").append(tcpSetup.name());
			sb.append(newTcpConnection ? " new" : " existing");
		}
		return sb.toString();
	}

	public String getMime() {
		return mime;
	}

	public String getFullMimeName() {
		StringBuffer sb = new StringBuffer();
		sb.append(mime).append('/').append(clockRate);
		if (channels > 1)
			sb.append('/').append(channels);
		return sb.toString();
	}

	/**
	 * @return true if this codec should not be used, i.e. the media information specified won't let it be used
	 */
	public boolean isInactive() {
		// With neither direction enabled, no media can flow whatever the addresses are.
		if (!receive && !send)
			return true;
		if (!"0.0.0.0".equals(localHost) && !"0.0.0.0".equals(remoteHost))
			return localPort == 0 || remotePort == 0;
		return true;
	}

	public int getClockRate() {
		return clockRate;
	}

	public int getChannels() {
		return channels;
	}

	public int getReceivePt() {
		return receivePt;
	}

	public int getSendPt() {
		return sendPt;
	}

	public String getLocalHost() {
		return localHost;
	}

	public int getLocalPort() {
		return localPort;
	}

	public String getRemoteHost() {
		return remoteHost;
	}

	public int getRemotePort() {
		return remotePort;
	}

	public int getReceivePTime() {
		return receivePTime;
	}

	public int getSendPTime() {
		return sendPTime;
	}

	public boolean getReceive() {
		return receive;
	}

	public boolean getSend() {
		return send;
	}

	public String getLocalFmtp() {
		return localFmtp;
	}

	public String getRemoteFmtp() {
		return remoteFmtp;
	}

	public boolean isTCP() {
		return tcpSetup != null;
	}

	public TCPSetup getTCPSetup() {
		return tcpSetup;
	}

	public boolean isNewTcpConnection() {
		return newTcpConnection;
	}

	public void setSendPTime(int sendPTime) {
		this.sendPTime = sendPTime;
	}

	/**
	 * Passing null as tcpSetup turns TCP mode off again, since isTCP then returns false.
	 */
	public void setTCP(TCPSetup tcpSetup, boolean newTcpConnection) {
		this.tcpSetup = tcpSetup;
		this.newTcpConnection = newTcpConnection;
	}

	/**
	 * tcpSetup is compared by reference, and newTcpConnection counts only while tcpSetup is
	 * non-null, so two non-TCP codecs match whatever that flag holds.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof UsingCodec))
			return false;
		UsingCodec other = (UsingCodec)obj;
		if (!strEquals(mime, other.mime)) return false;
		if (clockRate != other.clockRate) return false;
		if (channels != other.channels) return false;
		if (receivePt != other.receivePt) return false;
		if (sendPt != other.sendPt) return false;
		if (!strEquals(localHost, other.localHost)) return false;
		if (localPort != other.localPort) return false;
		if (!strEquals(remoteHost, other.remoteHost)) return false;
		if (remotePort != other.remotePort) return false;
		if (receivePTime != other.receivePTime) return false;
		if (sendPTime != other.sendPTime) return false;
		if (receive != other.receive) return false;
		if (send != other.send) return false;
		if (!strEquals(localFmtp, other.localFmtp)) return false;
		if (!strEquals(remoteFmtp, other.remoteFmtp)) return false;
		if (tcpSetup != other.tcpSetup) return false;
		if (tcpSetup != null)
			if (newTcpConnection != other.newTcpConnection) return false;
		return true;
	}
    /**
     * Same checks as equals except that the receive and send flags are skipped, so two codecs that
     * differ only in direction compare as equal.
     */
    public boolean equalsWithoutSendRecv(Object obj) {
        if ( !(obj instanceof UsingCodec) )
            return false;
        UsingCodec other = (UsingCodec)obj;
        if ( !strEquals(mime, other.mime) )
            return false;
        if ( clockRate!=other.clockRate )
            return false;
        if ( channels!=other.channels )
            return false;
        if ( receivePt!=other.receivePt )
            return false;
        if ( sendPt!=other.sendPt )
            return false;
        if ( !strEquals(localHost, other.localHost) )
            return false;
        if ( localPort!=other.localPort )
            return false;
        if ( !strEquals(remoteHost, other.remoteHost) )
            return false;
        if ( remotePort!=other.remotePort )
            return false;
        if ( receivePTime!=other.receivePTime )
            return false;
        if ( sendPTime!=other.sendPTime )
            return false;
        if ( !strEquals(localFmtp, other.localFmtp) )
            return false;
        if ( !strEquals(remoteFmtp, other.remoteFmtp) )
            return false;
        if ( tcpSetup!=other.tcpSetup )
            return false;
        if ( tcpSetup!=null ) {
            if ( newTcpConnection != other.newTcpConnection )
                return false;
        }
        return true;
    }
	/**
	 * Null matches only null; otherwise equalsIgnoreCase applies, which returns false when s2 is
	 * null, so "PCMU" and "pcmu" match.
	 */
	private static boolean strEquals(String s1, String s2) {
		if (s1 == null && s2 == null) return true;
		if (s1 == null) return false;
		return s1.equalsIgnoreCase(s2);
	}

	/**
	 * The class implements Cloneable, so the empty catch is not expected to run. The copy gets its
	 * own sendPTime, tcpSetup and newTcpConnection fields, so calling setters on the copy leaves
	 * the original unchanged.
	 */
	public Object clone() {
		Object o = null;
		try {
			o = super.clone();
		} catch (CloneNotSupportedException e) {}
		return o;
	}
}
