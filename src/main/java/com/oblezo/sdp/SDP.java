package com.oblezo.sdp;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * This class encapsulates a whole SDP session description: the session-level
 * lines followed by the media descriptions.
 * <p>
<b>Fields</b>
<ul>
	<li><i>int protocolVersion</i><br>
	<I>v</I>-line, 0
	<li><i>Origin origin</i><br>
	Required <I>o</I>-line
	<li><i>String sessionName</i><br>
	Required <I>s</I>-line
	<li><i>String sessionInfo, uri; ArrayList emails, phones</i><br>
	Optional <I>i</I>-, <I>u</I>-, <I>e</I>- and <I>p</I>-lines
	<li><i>ConnectionInfo connectionInfo</i><br>
	Session-level <I>c</I>-line, default for the media without own <I>c</I>-line
	<li><i>Bandwidth bandwidth</i><br>
	Optional <I>b</I>-line
	<li><i>ArrayList timeDescriptionsArray</i><br>
	<I>t</I>-lines, each with its <I>r</I>-lines
	<li><i>TimeZoneAdjustment timeZoneAdjustment</i><br>
	Optional <I>z</I>-line
	<li><i>EncryptionKey encryptionKey</i><br>
	Optional <I>k</I>-line
	<li><i>ArrayList attributesArray</i><br>
	Session-level <I>a</I>-lines
	<li><i>ArrayList mediaDescriptionsArray</i><br>
	Media descriptions, each beginning with an <I>m</I>-line
</ul>
<p>
<b>Methods</b>
<ul>
	<li>public void read(byte[] body) throws SDPException
	<li>public byte[] write() throws SDPException
	<li>public void check() throws SDPException
	<li>GETTERS
	<li>SETTERS
</ul>
 */
public class SDP {

	/** Line end of SDP lines */
	static final String CRLF = "\r\n";
	/** Charset of SDP text */
	static final String CHARSET = "UTF-8";

	int
		/** v-field */
		protocolVersion;
	Origin
		origin;
	String
		/** s-field */
		sessionName,
		/** i-field */
		sessionInfo,
		/** u-field */
		uri;
	ArrayList
		/** e-fields */
		emails = new ArrayList(),
		/** p-fields */
		phones = new ArrayList();
	ConnectionInfo
		connectionInfo;
	Bandwidth
		bandwidth;
	ArrayList
		/** t-fields */
		timeDescriptionsArray = new ArrayList();
	TimeZoneAdjustment
		timeZoneAdjustment;
	EncryptionKey
		encryptionKey;
	ArrayList
		/** session-level a-fields */
		attributesArray = new ArrayList(),
		/** m-fields with their lines */
		mediaDescriptionsArray = new ArrayList();

	/**
	 * Default constructor.
	 */
	public SDP() {
	}

	public void clear() {
		protocolVersion = 0;
		origin = null;
		sessionName = null;
		sessionInfo = null;
		uri = null;
		emails.clear();
		phones.clear();
		connectionInfo = null;
		bandwidth = null;
		timeDescriptionsArray.clear();
		timeZoneAdjustment = null;
		encryptionKey = null;
		attributesArray.clear();
		mediaDescriptionsArray.clear();
	}

	/**
	 * Take the whole session description from an SDP body.
	 *
	 * @param body SDP text; lines end with <I>CR LF</I> or <I>LF</I>
	 * @exception SDPException Incorrect SDP line, or no <I>o</I>-line
	 */
	public void read(byte[] body) throws SDPException {
		clear();
		String text;
		try {
			text = new String(body, CHARSET);
		}
		catch(UnsupportedEncodingException e) {
			throw new SDPException("SDP: " + e);
		}
		MediaDescription md = null;
		TimeDescription td = null;
		String[] lines = text.split("\r?\n");
		for(int i=0; i<lines.length; i++) {
			String line = lines[i].trim();
			if(line.length() == 0) {
				continue;
			}
			if((line.length() < 2) || (line.charAt(1) != '=')) {
				throw new SDPException("SDP: wrong line:\n" + line);
			}
			char type = line.charAt(0);
			String value = line.substring(2);
			if(type == 'm') {
				MediaAnnouncement ma = new MediaAnnouncement();
				ma.scan(value);
				md = new MediaDescription(ma);
				mediaDescriptionsArray.add(md);
				continue;
			}
			if(md != null) {
				switch(type) {
				case 'i': md.setMediaInfo(value); break;
				case 'c': ConnectionInfo ci = new ConnectionInfo(); ci.scan(value); md.setConnectionInfo(ci); break;
				case 'b': Bandwidth bw = new Bandwidth(); bw.scan(value); md.setBandwidth(bw); break;
				case 'k': EncryptionKey ek = new EncryptionKey(); ek.scan(value); md.setEncryptionKey(ek); break;
				case 'a': Attribute a = new Attribute(); a.scan(value); md.addAttribute(a); break;
				default: // other lines aren't media-level: ignore
				}
				continue;
			}
			switch(type) {
			case 'v':
				try {
					protocolVersion = Integer.parseInt(value);
				}
				catch(NumberFormatException e) {
					throw new SDPException("SDP: wrong protocol version in string:\n" + line);
				}
				break;
			case 'o': origin = new Origin(); origin.scan(value); break;
			case 's': sessionName = value; break;
			case 'i': sessionInfo = value; break;
			case 'u': uri = value; break;
			case 'e': emails.add(value); break;
			case 'p': phones.add(value); break;
			case 'c': connectionInfo = new ConnectionInfo(); connectionInfo.scan(value); break;
			case 'b': bandwidth = new Bandwidth(); bandwidth.scan(value); break;
			case 't': td = new TimeDescription(); td.scan(value); timeDescriptionsArray.add(td); break;
			case 'r':
				if(td == null) {
					throw new SDPException("SDP: r-line without t-line:\n" + line);
				}
				RepeatTime rt = new RepeatTime();
				rt.scan(value);
				td.addRepeatTime(rt);
				break;
			case 'z': timeZoneAdjustment = new TimeZoneAdjustment(); timeZoneAdjustment.scan(value); break;
			case 'k': encryptionKey = new EncryptionKey(); encryptionKey.scan(value); break;
			case 'a': Attribute a = new Attribute(); a.scan(value); attributesArray.add(a); break;
			default: // unknown session-level line: ignore
			}
		}
		if(origin == null) {
			throw new SDPException("SDP: mandatory o-line is missing");
		}
	}

	/**
	 * Check, that all mandatory fields are initialized and ready for
	 * creation of the SDP text
	 * @exception SDPException SDP isn't initialized
	 */
	public void check() throws SDPException {
		if(origin == null) {
			throw new SDPException("SDP: mandatory field: origin isn't initialized");
		}
		origin.check();
		if(sessionName == null) {
			throw new SDPException("SDP: mandatory field: sessionName isn't initialized");
		}
		if(connectionInfo != null) {
			connectionInfo.check();
		}
		if(bandwidth != null) {
			bandwidth.check();
		}
		for(int i=0; i<getTimeDescriptionNumber(); i++) {
			getTimeDescription(i).check();
		}
		if(timeZoneAdjustment != null) {
			timeZoneAdjustment.check();
		}
		if(encryptionKey != null) {
			encryptionKey.check();
		}
		for(int i=0; i<getAttributesNumber(); i++) {
			getAttribute(i).check();
		}
		for(int i=0; i<getMediaDescriptionNumber(); i++) {
			getMediaDescription(i).check();
		}
	}

	/**
	 * SDP text of the whole session description, lines ending with <I>CR LF</I>.
	 * @return SDP body
	 * @exception SDPException SDP isn't initialized
	 */
	public byte[] write() throws SDPException {
		check();
		StringBuffer sb = new StringBuffer();
		line(sb, 'v', String.valueOf(protocolVersion));
		line(sb, 'o', origin);
		line(sb, 's', sessionName);
		line(sb, 'i', sessionInfo);
		line(sb, 'u', uri);
		for(int i=0; i<emails.size(); i++) {
			line(sb, 'e', emails.get(i));
		}
		for(int i=0; i<phones.size(); i++) {
			line(sb, 'p', phones.get(i));
		}
		line(sb, 'c', connectionInfo);
		line(sb, 'b', bandwidth);
		for(int i=0; i<getTimeDescriptionNumber(); i++) {
			TimeDescription td = getTimeDescription(i);
			line(sb, 't', td);
			for(int j=0; j<td.getRepeatTimeNumber(); j++) {
				line(sb, 'r', td.getRepeatTime(j));
			}
		}
		line(sb, 'z', timeZoneAdjustment);
		line(sb, 'k', encryptionKey);
		for(int i=0; i<getAttributesNumber(); i++) {
			line(sb, 'a', getAttribute(i));
		}
		for(int i=0; i<getMediaDescriptionNumber(); i++) {
			MediaDescription md = getMediaDescription(i);
			line(sb, 'm', md.getMediaAnnouncement());
			line(sb, 'i', md.getMediaInfo());
			line(sb, 'c', md.getConnectionInfo());
			line(sb, 'b', md.getBandwidth());
			line(sb, 'k', md.getEncryptionKey());
			for(int j=0; j<md.getAttributesNumber(); j++) {
				line(sb, 'a', md.getAttribute(j));
			}
		}
		try {
			return sb.toString().getBytes(CHARSET);
		}
		catch(UnsupportedEncodingException e) {
			throw new SDPException("SDP: " + e);
		}
	}

	private static void line(StringBuffer sb, char type, Object value) {
		if(value != null) {
			sb.append(type).append('=').append(value).append(CRLF);
		}
	}

	public void setProtocolVersion(int v) {
		protocolVersion = v;
	}
	public Origin getOrigin() {
		return origin;
	}
	public void setOrigin(Origin o) throws SDPException {
		o.check();
		origin = o;
	}
	public String getSessionName() {
		return sessionName;
	}
	public void setSessionName(String name) {
		sessionName = name;
	}
	/**
	 * Session-level connection: default for the media without own <I>c</I>-line.
	 * @return <I>c</I>-field, or null
	 */
	public ConnectionInfo getConnectionInfo() {
		return connectionInfo;
	}
	/**
	 * @param ci session-level <I>c</I>-field, or null to remove it
	 */
	public void setConnectionInfo(ConnectionInfo ci) {
		connectionInfo = ci;
	}
	public int getTimeDescriptionNumber() {
		return timeDescriptionsArray.size();
	}
	public TimeDescription getTimeDescription(int i) {
		return (TimeDescription) timeDescriptionsArray.get(i);
	}
	public void addTimeDescription(TimeDescription td) throws SDPException {
		td.check();
		timeDescriptionsArray.add(td);
	}
	public int getAttributesNumber() {
		return attributesArray.size();
	}
	public Attribute getAttribute(int i) {
		return (Attribute) attributesArray.get(i);
	}
	public int getMediaDescriptionNumber() {
		return mediaDescriptionsArray.size();
	}
	public MediaDescription getMediaDescription(int i) {
		return (MediaDescription) mediaDescriptionsArray.get(i);
	}
	public void addMediaDescription(MediaDescription md) throws SDPException {
		md.check();
		mediaDescriptionsArray.add(md);
	}
}
