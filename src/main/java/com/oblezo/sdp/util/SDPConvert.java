/*
 * Works on SDP bodies held as bytes or as parsed SDP objects. setAttributeValue() and the extract
 * and isImage helpers read or patch a parsed body. removeUnWantedMediaCodecs() builds a new body
 * that keeps a single codec, using searchAttr() to find each payload type's rtpmap and fmtp values
 * at media level and then at session level. Codec names are split into mime, clock rate and
 * channel count by OfferAnswerUtil, so the wanted codec and each offered format are compared the
 * same way. Parse failures are logged and swallowed in getSDPFromBody(), extractPort() and
 * extractIP(), but raised by the other methods.
 */
package com.oblezo.sdp.util;

import com.oblezo.mvutil.Log;
import com.oblezo.sdp.Attribute;
import com.oblezo.sdp.ConnectionInfo;
import com.oblezo.sdp.MediaAnnouncement;
import com.oblezo.sdp.MediaDescription;
import com.oblezo.sdp.Origin;
import com.oblezo.sdp.SDP;
import com.oblezo.sdp.SDPException;
import com.oblezo.sdp.TimeDescription;

/** 
  *  
  * Various functions to extract values from an SDP body,
  * and to write an SDP body with one codec. 
  */
public class SDPConvert 
{
  /**
   * Fixed packet time returned by getPtime().
   */
  private static final int PTIME = 30; 
  private static final String TAG = "SDPConvert";

  private SDPConvert() {}

  /**
   * In every media description, sets the first attribute whose name matches, ignoring case, or
   * appends a new attribute if none matches; later duplicates and session-level attributes are
   * left alone. A body that fails to parse is not rejected, because getSDPFromBody() only logs the
   * error.
   */
  public static byte[] setAttributeValue( byte[] byteSdp, 
                                  String attributeName, 
                                  String attributeValue ) throws SDPException
  {
    SDP sdp = getSDPFromBody(byteSdp);

      int nMedia = sdp.getMediaDescriptionNumber();
      for (int i=0; i<nMedia; i++) {
        
        MediaDescription md = sdp.getMediaDescription(i);
        int mediaAttributesNumber = md.getAttributesNumber();
        boolean ptimeDefined=false;
        
        for(int j=0; j<mediaAttributesNumber; j++)
        {
          Attribute singleAttribute = md.getAttribute(j);
          if( singleAttribute.getName().equalsIgnoreCase(attributeName) == true )
          {
            singleAttribute.setValue( attributeValue );
            ptimeDefined=true;
            break;
          }
        }
        
        if( ptimeDefined == false )
          md.addAttribute( new Attribute(attributeName, attributeValue) );
      }
    return sdp.write();
  }

    /**
     * Returns a new body with the input's origin, session name, time descriptions and session
     * connection info, plus only the first media description that offers the wanted codec. That
     * media keeps just the matching formats and any telephone-event formats, each with an rtpmap
     * line and any fmtp line; its other attributes are dropped. Returns null when no media offers
     * the codec, and throws IllegalArgumentException when the codec name itself is unknown.
     */
    public static byte[] removeUnWantedMediaCodecs(byte[] byteSdp, 
                                                   String wantedCodec) 
		throws SDPException
    {
        String searchMime = OfferAnswerUtil.getStandardMimeName(wantedCodec);
        if (searchMime == null) {
            throw new IllegalArgumentException("Unknown codec: " + wantedCodec);
        }

        int searchClockRate = OfferAnswerUtil.getClockRate(wantedCodec);
        int searchChannels = OfferAnswerUtil.getChannels(wantedCodec);

        SDP sdp = new SDP();
        sdp.read(byteSdp);

        SDP outsdp = new SDP();
        outsdp.setProtocolVersion(0);

        {
            Origin origin = sdp.getOrigin();
            if (origin != null) {
                outsdp.setOrigin(origin);
            }
        }
        {
            String sessionName = sdp.getSessionName();
            if (sessionName != null) {
                outsdp.setSessionName(sessionName);
            }
        }
        {
            int nTimeDesc = sdp.getTimeDescriptionNumber();
            for (int i=0; i<nTimeDesc; i++) {
                TimeDescription td = sdp.getTimeDescription(i);
                outsdp.addTimeDescription(td);
            }
        }
        {
            ConnectionInfo ci = sdp.getConnectionInfo();
            outsdp.setConnectionInfo(ci);
        }

        //
        // put only one codec
        //
        boolean codecFound = false;
        {

            int nMedia = sdp.getMediaDescriptionNumber();
            for (int i=0; i<nMedia; i++) {

                MediaDescription md = sdp.getMediaDescription(i);
                MediaAnnouncement ma = md.getMediaAnnouncement();
                MediaDescription outmd = new MediaDescription();

                {
                    MediaAnnouncement outma = new MediaAnnouncement();
                    outma.setPort(ma.getPort());
                    outma.setTransport(ma.getTransport());
                    outma.setMediaType(ma.getMediaType());
                    outmd.setMediaAnnouncement(outma);
                }

                MediaAnnouncement outma = outmd.getMediaAnnouncement();

                int nFormats = ma.getFormatsNumber();
                for (int j=0; j<nFormats; j++) {

                    String format = ma.getFormat(j);

                    // rtpmap gives the full mime name and fmtp gives its parameters, each with the
                    // leading payload type already stripped by searchAttr().
                    String fullMime = searchAttr(md, sdp, "rtpmap", format);
                    String optionalFmtp = searchAttr(md, sdp, "fmtp", format);

                    if (fullMime == null) {
                        // Static payload types may have no rtpmap line, so a default name is
                        // looked up from the payload number.
                        fullMime = OfferAnswerUtil.getDefaultFullMimeNameByStrPt(format);
                    }

                    // Skip unknown format
                    if (fullMime == null) {
                        continue;
                    }

                    String mime = OfferAnswerUtil.getStandardMimeName(fullMime);
                    int clockRate = OfferAnswerUtil.getClockRate(fullMime);
                    int channels = OfferAnswerUtil.getChannels(fullMime);

                    // Name, clock rate and channel count must all match, so the same codec name at
                    // another clock rate is not kept.
                    if (searchMime.equalsIgnoreCase(mime) && 
                        searchClockRate == clockRate &&
                        searchChannels == channels) {

                        codecFound = true;
                        outma.addFormat(format);
                        // The rtpmap line is written even when the name came from the default
                        // lookup.
                        outmd.addAttribute(new Attribute("rtpmap", format + " " + fullMime));

                        if (optionalFmtp != null) {
                            outmd.addAttribute(new Attribute("fmtp", format + " " + optionalFmtp));
                        }

						// add all telephone-events
                    } else if ("TELEPHONE-EVENT".equalsIgnoreCase(mime)) {

                        outma.addFormat(format);
                        outmd.addAttribute(new Attribute("rtpmap", format + " " + fullMime));
                        if (optionalFmtp != null) {
                            outmd.addAttribute(new Attribute("fmtp", format + " " + optionalFmtp));
                        }
                    }
                }

				// codec not found?
                if (!codecFound) {
                    // Telephone-event formats collected for this media are discarded along with
                    // it.
                    continue;
                }

                {
                    ConnectionInfo mediaCi = md.getConnectionInfo();
                    if (mediaCi != null) {
                        outmd.setConnectionInfo(mediaCi);
                    }
                }

                outsdp.addMediaDescription(outmd);
                // Only the first matching media description is kept.
                break;
            }
        }

        if ( !codecFound ) {
            return null;
        }

        byte[] out = outsdp.write();
        return out;
    }

    /**
     * Looks in the media's attributes first, then in the session's, matching the name while
     * ignoring case. With a format, the value must begin with that format and a space, and the
     * rest is returned: for format "8", "8 PCMA/8000" gives "PCMA/8000", while "18 G729/8000" is
     * skipped. With a null format, the first value with that name is returned whole. Returns null
     * if nothing matches.
     */
    public static String searchAttr(MediaDescription md, SDP sdp, String attrName, String format) 
    {
        String formatAndSpace = null;
        if (format != null) {
            formatAndSpace = format + " ";
        }

        // Try to search in the media level
        int n = md.getAttributesNumber();
        for (int i=0; i<n; i++) {

            Attribute attr = md.getAttribute(i);

            if (attrName.equalsIgnoreCase(attr.getName())) {

                String value = attr.getValue();

                if (format == null) {
                    return value;
                }

                if (value.startsWith(formatAndSpace)) {

                    value = value.substring(formatAndSpace.length());
                    return value;
                }
            }
        }

        // Try to search in the session level
        n = sdp.getAttributesNumber();
        for (int i=0; i<n; i++) {

            Attribute attr = sdp.getAttribute(i);

            if (attrName.equalsIgnoreCase(attr.getName())) {

                String value = attr.getValue();

                if (format == null) {
                    return value;
                }

                if (value.startsWith(formatAndSpace)) {

                    value = value.substring(formatAndSpace.length());
                    return value;
                }
            }
        }

        // Not found
        return null;
    }

	public static int getPtime() { return PTIME; }

	/**
	 * On SDPException the error is logged and the object is returned anyway, holding whatever
	 * read() left in it.
	 */
	public static SDP getSDPFromBody(byte[] body)
	{
		SDP sdp = new SDP();
		try {
			sdp.read(body);
        } catch (SDPException e) {
			Log.e(TAG, "error", e);
        }
	
		return sdp;
	}

	/**
	 * Port of the first media description, or 0 if reading it raises SDPException.
	 */
	public static int extractPort(SDP sdp) 
	{
		int port = 0;
		try {		
			port = sdp.getMediaDescription(0).getMediaAnnouncement().getPort();
        } catch (SDPException e) {
		    Log.e(TAG, "error", e);
        }
		return port;
	}

	public static String extractIP(SDP sdp)
	{
		String address = "0.0.0.0";
		try {
			address = sdp.getConnectionInfo().getAddress();
        } catch (Exception e) {
			Log.e(TAG, "error", e);
        }

		return address;
	}

	/**
	 * True as soon as any media description has media type "image", compared ignoring case.
	 */
	public static boolean isImage(SDP sdp) throws SDPException
	{
        int nMedia = sdp.getMediaDescriptionNumber();

        for (int i=0; i<nMedia; i++) {
            MediaDescription md = sdp.getMediaDescription(i);
            MediaAnnouncement ma = md.getMediaAnnouncement();

			String mtype = ma.getMediaType();

			if ("image".equalsIgnoreCase(mtype)) {
				return true;
            }
        }
		return false;
    }
}
