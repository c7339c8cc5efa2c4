package com.oblezo.sdp;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * This class encapsulates SDP <I>m</I> - field of SDP Media Description.
 * <p>
<b>Fields</b>
<ul>
	<li><i>String mediaType</i><br>
	Media from list of SDP audio,video,application,data,control media names
	<li><i>int port</i><br>
	Media transport port address
	<li><i>int numberOfPorts</i><br>
	Number of ports
	<li><i>String transport</i><br>
	Transport protocol
	<li><i>ArrayList formats</i><br>
	Array of String - media formats
</ul>

<p>
<b>Methods</b>
<ul>
	<li>constructors
	<li>public Object clone()
	<li>public void clear()
	<li>public void check() throws SDPException
	<li>public void scan(String s) throws SDPException
	<li>public String toString()
	<li>public String getMediaType()
	<li>public int getPort()
	<li>public int getPortNumber()
	<li>public String getTransport()
	<li>public int getFormatsNumber()
	<li>public String getFormat(int ix)
	<li>public void setMediaType(String mt)
	<li>public void setPort(int port)
	<li>public void setPortNumber(int pn)
	<li>public void setTransport(String tr)
	<li>public void addFormat(String mediaFormat)
	<li>public void setFormats(String[] mf)
</ul>
 */
public class MediaAnnouncement implements Cloneable {

	String
		/** Media from list of SDP audio,video,application,data,control media names */
		mediaType,
		/** Transport protocol */
		transport;
	/**
	 * -1 means "not set": check() rejects a port of -1, and toString() leaves out "/n" when
	 * numberOfPorts is -1.
	 */
	int
		/** Transport media address port */
		port = -1,
		/** Number of ports, if one media use several ports */
		numberOfPorts = -1;
	ArrayList
		/** Media formats array */
		formats = new ArrayList();

	/**
	 * Full constructor.
	 */
	public MediaAnnouncement(String mediaType, int port, int pn, String tr, String[] mediaFormats) {
		setMediaType(mediaType);
		setPort(port);
		setPortNumber(pn);
		setTransport(tr);
		setFormats(mediaFormats);
	}
	/**
	 * One-port constructor.
	 */
	public MediaAnnouncement(String mediaType, int port, String tr) {
		// -1 for the number of ports keeps the "/n" part out of toString(), and null formats leave
		// the list empty.
		this(mediaType, port, -1, tr, null);
	}
	/**
	 * Constructor with number of ports.
	 */
	public MediaAnnouncement(String mediaType, int port, int pn, String tr) {
		this(mediaType, port, pn, tr, null);
	}
	/**
	 * One-port constructor with formats.
	 */
	public MediaAnnouncement(String mediaType, int port, String tr, String[] mediaFormats) {
		this(mediaType, port, -1, tr, mediaFormats);
	}
	/**
	 * Default constructor.
	 */
	public MediaAnnouncement() {
	}
	
	
	/**
	 * Make this object a clone of SDP Media Announcement object
	 *
	 * @return Copy of SDP Media Announcement object, with its own fields
	 */
	public Object clone() throws CloneNotSupportedException {
		MediaAnnouncement newObject = (MediaAnnouncement) super.clone();
		// The formats list is copied so that adding formats to the clone does not change the
		// original; the String elements themselves are shared.
		newObject.formats = (ArrayList)formats.clone();
		return newObject;
	}

	/**
	 * Check, that all mandatory fields of Media Announcement object
	 * initialized and ready to creation SDP-format string
	 * @exception SDPException SDP Media Announcement object isn't initialized
	 */
	public void check() throws SDPException {
		if(mediaType == null) {
			throw new SDPException("MediaAnnouncement: mediaType isn't defined");
		}
		// Only -1 counts as undefined here; other negative ports set through setPort() pass this
		// check.
		if(port == -1) {
			throw new SDPException("MediaAnnouncement: port isn't defined");
		}
		if(transport == null) {
			throw new SDPException("MediaAnnouncement: transport isn't defined");
		}
	}
	
	public void clear() {
		mediaType = null;
		port = -1;
		numberOfPorts = -1;
		transport = null;
		formats.clear();
	}
	
	/**
	 * Take Media Announcement field from SDP-format string.
	 *
	 * @param str String in SDP Media Announcement format. Must not include
	 * <I>m=</I> and end string marker <I>CR LF</I>
	 * @exception SDPException Incorrect m-field SDP string
	 */
	public void scan(String str) throws SDPException {
		// Clearing first keeps values from an earlier parse out of this one; if scanning then
		// throws, the fields set before the error stay filled.
		clear();
		// StringTokenizer merges runs of spaces, so "audio  49170 RTP/AVP" still gives three
		// tokens; tabs are not separators.
		StringTokenizer st = new StringTokenizer(str, " ", false);
		if(st.countTokens() < 3) {
			throw new SDPException("MediaAnnouncement: wrong tokens number in string:\n" + str);
		}
		setMediaType(st.nextToken());
		String portString = st.nextToken();
		String portNumberString = null;
		// "49170/2" gives port 49170 and numberOfPorts 2; without a slash numberOfPorts stays -1.
		int ix = portString.indexOf('/');
		// "port/number of ports"
		if(ix != -1) {
			portNumberString = portString.substring(ix+1);
			portString = portString.substring(0, ix);
		}
		try {
			setPort(Integer.parseInt(portString));
			// Negative values go through the same catch, so every bad port gives one message.
			if(getPort() < 0) throw new NumberFormatException();
			if(portNumberString != null) {
				setPortNumber(Integer.parseInt(portNumberString));
				if(getPortNumber() < 0) throw new NumberFormatException();
			}
		}
		catch(NumberFormatException e) {
			throw new SDPException("MediaAnnouncement: wrong port number format in string:\n" + str);
		}
		setTransport(st.nextToken());
		while(st.hasMoreTokens()) {
			addFormat(st.nextToken());
		}
	}
	
	/**
	 * SDP Media Announcement field string.
	 *
	 * @return SDP Media Announcement field string
	 */
	public String toString() {
		// No fields are checked here, so call check() first if a complete m-field is required.
		StringBuffer sb = new StringBuffer();
		sb.append(mediaType);
		sb.append(' ');
		sb.append(port);
		// Example: "audio 49170/2 RTP/AVP 0 8", or "audio 49170 RTP/AVP 0 8" when the number of
		// ports is unset.
		if(numberOfPorts != -1) {
			sb.append('/');
			sb.append(numberOfPorts);
		}
		sb.append(' ');
		sb.append(transport);
		int m = this.getFormatsNumber();
		for(int i=0; i<m; i++) {
			sb.append(' ');
			sb.append(getFormat(i));
		}
		return sb.toString();
	}
	/**
	 * Media Type.
	 * @return Media Type - from list of SDP
	 */
	public String getMediaType() {
		return mediaType;
	}
	/**
	 * Media transport port address.
	 * @return SDP Media Announcement field transport address
	 */
	public int getPort() {
		return port;
	}
	/**
	 * Number or ports allocated, with serial port increment <I>+1</I>.
	 * @return Number of user ports needed.
	 */
	public int getPortNumber() {
		return numberOfPorts;
	}
	/**
	 * Transport protocol - format.
	 * @return Name of transport specification
	 */
	public String getTransport() {
		return transport;
	}
	/**
	 * Get number of media formats related with port.
	 * @return Number of fields
	 */
	public int getFormatsNumber() {
		return formats.size();
	}
	/**
	 * Get i-th (i-th number is 0-based) media format.
	 * @return Value of field
	 */
	public String getFormat(int i) {
		// Throws IndexOutOfBoundsException unless 0 <= i < getFormatsNumber().
		return (String)formats.get(i);
	}

	/**
	 * Media Type
	 * @param mt Media type from list of SDP
	 */
	public void setMediaType(String mt) {
		mediaType = mt;
	}
	/**
	 * Media Transport Address - UDP or TCP port address.
	 * @param port Base transport port address
	 */
	public void setPort(int port) {
		this.port = port;
	}
	/**
	 * Number of ports allocated, with serial port increment (usually <I>+1</I>).
	 * @param pn Number of addresses
	 */
	public void setPortNumber(int pn) {
		this.numberOfPorts = pn;
	}
	/**
	 * Name of transport specification
	 * @param tr Transport protocol name
	 */
	public void setTransport(String tr) {
		transport = tr;
	}
	/**
	 * Add next format name to transport specification
	 * @param s Format name
	 */
	public void addFormat(String s) {
		formats.add(s);
	}
	/**
	 * Format names
	 * @param mfs Format names array
	 */
	public void setFormats(String[] mfs) {
		// A null array leaves the current formats as they are; a non-null one replaces them all.
		if(mfs != null) {
			formats.clear();
			for(int i=0; i<mfs.length; i++) {
				addFormat(mfs[i]);
			}
		}
	}
}
