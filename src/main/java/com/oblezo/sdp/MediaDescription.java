package com.oblezo.sdp;

import java.util.ArrayList;

/**
 * This class encapsulates SDP Media Description. A
 * media description begin with <B>m=</B> and may include other lines
 * with specifications, related with the same group of media.
 * <p>
<b>Fields</b>
<ul>
	<li><i>MediaAnnouncement mediaAnnouncement</i><br>
	Required media <I>m</I>-line
	<li><i>String mediaInfo</i><br>
	Optional <I>i</I>-line
	<li><i>ConnectionInfo connectionInfo</i><br>
	Optional <I>c</I>-line of media. If null, the session-level
	connection is used.
	<li><i>Bandwidth bandwidth</i><br>
	Optional <I>b</I>-line bandwidth specification
	<li><i>EncryptionKey encryptionKey</i><br>
	Optional <I>k</I>-line
	<li><i>ArrayList attributesArray</i><br>
	Array of <I>a</I>-lines
</ul>
<p>
<b>Methods</b>
<ul>
	<li>public Object clone()
	<li>public void clear()
	<li>public void check() throws SDPException
	<li>public MediaAnnouncement getMediaAnnouncement() throws SDPException
	<li>public void setMediaAnnouncement(MediaAnnouncement ma) throws SDPException
	<li>public ConnectionInfo getConnectionInfo()
	<li>public void setConnectionInfo(ConnectionInfo ci) throws SDPException
	<li>public void removeConnectionInfo()
	<li>public Bandwidth getBandwidth()
	<li>public void setBandwidth(Bandwidth bw) throws SDPException
	<li>public void removeBandwidth()
	<li>public EncryptionKey getEncryptionKey()
	<li>public void setEncryptionKey(EncryptionKey ek) throws SDPException
	<li>public void removeEncryptionKey()
	<li>public int getAttributesNumber()
	<li>public Attribute getAttribute(int ix)
	<li>public void addAttribute(Attribute a) throws SDPException
	<li>public void removeAttribute(int ix)
	<li>public void removeAllAttributes()
</ul>
 */
public class MediaDescription implements Cloneable {

	MediaAnnouncement mediaAnnouncement;
	String
		/** i-field: media stream free-text name */
		mediaInfo;
	// c- connection field
	ConnectionInfo
	 	/** Optional <I>c</I>-line related with this media.
		* If null, then use session-level default connection */
		connectionInfo;
	// b- bandwidth: optional
	Bandwidth
	 	bandwidth;
	// k- encryption key
	EncryptionKey
		encryptionKey;
	ArrayList
		/** <I>a</I>- fields */
		attributesArray = new ArrayList();

	/**
	 * Complete constructor.
	 */
	public MediaDescription(MediaAnnouncement ma) {
		mediaAnnouncement = ma;
	}
	/**
	 * Default constructor.
	 */
	public MediaDescription() {
	}


	/**
	 * Make this object a clone of MediaDescription object
	 *
	 * @return Copy of MediaDescription object, with its own fields
	 */
	public Object clone() throws CloneNotSupportedException {
		MediaDescription newObject = (MediaDescription) super.clone();
		if(mediaAnnouncement != null)
				newObject.mediaAnnouncement = (MediaAnnouncement) this.mediaAnnouncement.clone();
		if(connectionInfo != null)
				newObject.connectionInfo = (ConnectionInfo) this.connectionInfo.clone();
		if(bandwidth != null)
				newObject.bandwidth = (Bandwidth) this.bandwidth.clone();
		if(encryptionKey != null)
				newObject.encryptionKey = (EncryptionKey) this.encryptionKey.clone();
		// clone all array objects
		newObject.attributesArray = (ArrayList) attributesArray.clone();
			for(int i=0; i<attributesArray.size(); i++) {
				newObject.attributesArray.set(i, (Attribute) ( (Attribute)attributesArray.get(i)).clone());
		}
		return newObject;
	}

	public void clear() {
		mediaAnnouncement = null;
		mediaInfo = null;
		connectionInfo = null;
		bandwidth = null;
		encryptionKey = null;
		attributesArray.clear();
	}

	/**
	 * Check inner fields
	 * @throws SDPException check exception
	 */
	public void check() throws SDPException {
		if(mediaAnnouncement == null) {
			throw new SDPException("MediaDescription: mandatory field: mediaAnnouncement isn't initialized");
		}
		mediaAnnouncement.check();
		if(connectionInfo != null) {
			connectionInfo.check();
		}
		if(bandwidth != null) {
			bandwidth.check();
		}
		if(encryptionKey != null) {
			encryptionKey.check();
		}
		int m= getAttributesNumber();
		for(int i=0; i<m; i++) {
			getAttribute(i).check();
		}
	}
	/**
	 * Get mandatory value.
	 * @return <I>m</I>-field of media description
	 * @throws SDPException field isn't initialized
	 */
	public MediaAnnouncement getMediaAnnouncement() throws SDPException {
		if(mediaAnnouncement == null) {
			throw new SDPException("MediaDescription: mandatory field: mediaAnnouncement isn't initialized !");
		}
		return mediaAnnouncement;
	}
	/**
	 * Set mandatory value.
	 * @throws SDPException <I>m</I>-field isn't valid SDP string
	 */
	public void setMediaAnnouncement(MediaAnnouncement ma) throws SDPException {
		ma.check();
		this.mediaAnnouncement = ma;
	}
	public String getMediaInfo() {
		return mediaInfo;
	}
	public void setMediaInfo(String mi) {
		mediaInfo = mi;
	}
	public void removeMediaInfo() {
		mediaInfo = null;
	}
	public ConnectionInfo getConnectionInfo() {
		return connectionInfo;
	}
	public void setConnectionInfo(ConnectionInfo ci) throws SDPException {
		ci.check();
		connectionInfo = ci;
	}
	public void removeConnectionInfo() {
		connectionInfo = null;
	}
	public Bandwidth getBandwidth() {
		return bandwidth;
	}
	public void setBandwidth(Bandwidth bw) throws SDPException {
		bw.check();
		bandwidth = bw;
	}
	public void removeBandwidth() {
		bandwidth = null;
	}
	public EncryptionKey getEncryptionKey() {
		return encryptionKey;
	}
	public void setEncryptionKey(EncryptionKey ek) throws SDPException {
		ek.check();
		encryptionKey = ek;
	}
	public void removeEncryptionKey() {
		encryptionKey = null;
	}
	public int getAttributesNumber() {
		return attributesArray.size();
	}
	public Attribute getAttribute(int i) {
		return (Attribute) attributesArray.get(i);
	}
	public void addAttribute(Attribute a) throws SDPException {
		a.check();
		attributesArray.add(a);
	}
	public void removeAttribute(int i) {
		attributesArray.remove(i);
	}
	public void removeAllAttributes() {
		attributesArray.clear();
	}

}
