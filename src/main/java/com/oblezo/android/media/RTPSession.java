/*
 * Wraps one audio-engine channel that carries a call's RTP media, reached through
 * AudioEngineConnection.getService(). start looks up the send codec's index, opens the channel and
 * records this object in the static current field. close stops the channel, clears current and
 * restores normal audio. sendDtmf and setMute act on the channel number stored by start, so they
 * reach a live channel only after a successful start.
 */
package com.oblezo.android.media;

import com.oblezo.android.media.service.IAudioEngineService;
import com.oblezo.mvutil.Log;
import com.oblezo.sdp.util.UsingCodec;
import com.oblezo.sip.stack.SipException;
import com.dalsaren.fbphone.VonageApplication;

import java.util.List;

public class RTPSession {
  static final String TAG = "MVRTPSession";
  
  /**
   * Shared by all instances: start sets it to this session after closing any earlier one, and
   * close sets it back to null.
   */
  public static RTPSession current = null;
  
  int channel;
  boolean outboundDtmf;
  
  /**
   * close rtp session when call ends
   * @param rtp the object that contains the rtp session
   */
  public static void close(Object rtp){
    // Accepts any object, so callers can pass an untyped holder; null and non-RTPSession values
    // are ignored.
    if(rtp!=null && rtp instanceof RTPSession){
      RTPSession session = (RTPSession) rtp;
      session.close();
    }
  }
  
  /**
   * sendDtmf
   * 
   * Sends a DTMF digit on this session's channel.
   * 
   * 
   * @param code The specific number of the DTMF button.
   */
  public void sendDtmf(int code) {
    try {
    	IAudioEngineService service = AudioEngineConnection.getService();
    	if (service != null) {
    		service.sendDtmf(channel, code, outboundDtmf);
    	} else {
    		Log.w(TAG, "sendDtmf -- The Audio Engine Service is unavailable (crashed?)");
    	}
    } catch (Exception e) {
        Log.e(TAG, "Could not send dtmf", e);
    }
    
  }
  
  /**
   * setMute
   * 
   * Mutes or unmutes this session's channel.
   * 
   * 
   * @param mute silence or non-silence.
   */
  public void setMute(boolean mute) {
    try {
    	IAudioEngineService service = AudioEngineConnection.getService();
    	if (service != null) {
    		Log.d(TAG, "GIPS setMute channel=" + channel + " mute=" + mute);
    		service.setMute(channel, mute);
    	} else {
    		Log.w(TAG, "setMute -- The Audio Engine Service is unavailable (crashed?)");
    	}
    } catch (Exception e) {
        Log.e(TAG, "Could not set mute", e);
    }
  }
  
  /**
   * Creates a GIPS channel for this session, closing any previously open session first.
   */
  public synchronized void start(UsingCodec send, UsingCodec dtmf, List in) throws SipException {

	VonageApplication.setAudioInCall();
	
    UsingCodec sendCodec = send;
    int sendCodecPT = 0;
    // With a DTMF codec, outboundDtmf is turned on and the DTMF codec's send payload type goes as
    // the last startChannel argument; without one, that argument stays 0.
    if (dtmf!=null){
      outboundDtmf = true;
      sendCodecPT = dtmf.getSendPt();
    }
    
    // Closing the earlier session calls setAudioNormal, which runs after this call's
    // setAudioInCall.
    if(current != null)
    {
	    Log.e(TAG, "!!!! MVRtp trying to open the second RTP session !!!!! (close previous session)");
	    current.close();
	    current = null;
    }
    
    int sendingMime = -1;
    IAudioEngineService service = AudioEngineConnection.getService();
    try {
    	if (service != null) {
    		// If the service is null, sendingMime stays -1 and no channel is started, so channel
    		// keeps its prior value.
    		sendingMime = service.getCodecIndex(sendCodec.getMime());
    	} else {
    		Log.w(TAG, "start -- The Audio Engine Service is unavailable (crashed?)");
    	}
    } catch (Exception e) {
    	Log.e(TAG, "Could not get codex index", e);
    	return;
    }
    
    try {
	    if (service != null) {
	    	//Create a GIPS channel.
	    	channel = service.startChannel(sendCodec.getRemoteHost(), sendCodec.getRemotePort(),
	    			sendCodec.getLocalPort(), sendingMime, sendCodec.getSendPt(), outboundDtmf, sendCodecPT);
	    }
	    
	    // A -1 from startChannel leads to one retry after stopping channel 1; a second -1 is only
	    // logged below.
	    if(channel == -1 && service!=null){
	      Log.e(TAG, "startChannel return -1, close channel and retry");
	      service.stopChannel(1);
	      channel = service.startChannel(sendCodec.getRemoteHost(), sendCodec.getRemotePort(),
	    		  sendCodec.getLocalPort(), sendingMime, sendCodec.getSendPt(), outboundDtmf, sendCodecPT);
	    }
    } catch (Exception e) {
    	Log.e(TAG, "cannot start channel", e);
    	channel = -1;
    	return;
    }
	
    if (channel == -1) {
    	Log.e(TAG, "start channel failed");
    }

	// Reached even when channel is -1, so current can then refer to a session without a channel.
	current = this;
  }
  
  /**
   * destroy GIPS channel
   */
  public synchronized void close() {
    try {
    	IAudioEngineService service = AudioEngineConnection.getService();

    	if (service != null) {
    		//Destroy a GIPS channel.
    		Log.d(TAG, "GIPS: stopChannel " + channel);
    		service.stopChannel(channel);
    	} else {
    		Log.w(TAG, "close -- The Audio Engine Service is unavailable (crashed?)");
    	}
    } catch (Exception e) {
        // On failure the method returns before clearing current or restoring normal audio.
        Log.e(TAG, "stop channel failed", e);
        return;
    }
    
    current = null;
    VonageApplication.setAudioNormal();
  }
}
