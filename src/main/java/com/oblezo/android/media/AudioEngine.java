package com.oblezo.android.media;

import android.content.Context;
import android.util.Log;

/*
 * This class works with the libs/armeabi/libGIPSVEAndroidJavaWrapper.so,
 * which calls the GIPS stack.
 * Many of these native method's javadoc and comments are actually written for use with
 * the JNI's C++ code.  The User needs to refer to the Developer Guide PDF along
 * with the source code for ultimate usage of these methods.  Use the methods
 * purposely, in the correct order, and pay close attention to parms/return values.
 */
public class AudioEngine
{

  public static final int  CODEC_PCMA = 1;
  public static final int  CODEC_PCMU = 2;
  public static final int  CODEC_G729 = 3;
  public static final int  CODEC_ISAC = 4;
  public static final int  CODEC_ILBC = 5;
  
  private static final String TAG = "AudioEngine";
  
  /**
   * init
   * 
   * This method inits and creates the GIPS audio engine.
   * 
   * @param context The context that is using this Class.
   * @param filename The GIPS license file.
   * @param useISAC Whether the iSAC codec is used.
   * @return the result of the native init.
   */
  public static native int init(Context context, String filename, boolean useISAC);
  
  
  /**
   * useCodecISAC
   * 
   * Sets up the codecs so that iSAC (wideband) is the preferred choice, or configures the
   * channel for narrowband chat.
   * 
   * @param set Use for wideband.
   * @return 0 if successful.
   */
  public static native int useCodecISAC(boolean set);
  
  
  /**
   * deinit
   * 
   * Deactivates the GIPS audio engine.
   * 
   * @return the result of the native deinit.
   */
  public static native int deinit();
  
  
  /**
   * setVolume
   * 
   * Sets the GIPS system's audio volume.
   * 
   * @param volume level between 0 and 255
   * @return if no errors.
   */
  public static native int setVolume(int volume);
  
  
  /**
   * getVolume
   * 
   * Retrieves the audio volume level of the GIPS system.
   * 
   * @return In the range from 0 to 255, -1 is an error.
   */
  public static native int getVolume();
  
  
  /**
   * setLoudspeaker
   * 
   * Sets the loudspeaker to being enabled (true) or disabled.
   * 
   * @param set
   * @return int If no errors.
   */
  public static native int setLoudspeaker(boolean set);
  
  
  /**
   * isLoudspeaker
   * 
   * Checks the GIPS system the loudspeaker for audio.
   * 
   * 
   * @return enabled = true, disabled = false.
   */
  public static native boolean isLoudspeaker();
  
  
  /**
   * startChannel
   *  
   * Sets up sending and receiving of audio packets over UDP, using a ptime of 30 ms for iLBC
   * and 20 ms for the other codecs.
   * 
   * @param remoteHost The address to send outbound packets to.
   * @param remotePort The remote port for packet delivery.
   * @param localPort The phone's UDP port for receiving packets.
   * @param sendCodec The codec used for call communication (iSAC, G.729, etc).
   * @param sendPt The codec's "payload type" value.
   * @param useOutDtmf2833 If true, packets associated with user-generated DTMF signals (user dials dialpad) 
   * will be delivered to the far-end through RFC 2833 UDP packets. 
   * @param outDtmfPt "payload type" for DTMF transmission
   * @return The corresponding VoE channel.
   */
  public static int startChannel(String remoteHost, int remotePort, int localPort, int sendCodec, int sendPt, boolean useOutDtmf2833, int outDtmfPt)
  {
      return startChannel(remoteHost, remotePort, localPort, sendCodec, sendPt, useOutDtmf2833, outDtmfPt,
              (sendCodec == CODEC_ILBC ? 30 : 20));
  }
  
  
  /**
   * startChannel
   *  
   * Sets up sending and receiving of audio packets over UDP.
   * 
   * @param remoteHost The address to send outbound packets to.
   * @param remotePort The remote port for packet delivery.
   * @param localPort The phone's UDP port for receiving packets.
   * @param sendCodec The codec used for call communication (iSAC, G.729, etc).
   * @param sendPt The codec's "payload type" value.
   * @param useOutDtmf2833 If true, packets associated with user-generated DTMF signals (user dials dialpad) 
   * will be delivered to the far-end through RFC 2833 UDP packets. 
   * @param outDtmfPt "payload type" for DTMF transmission
   * @param ptime Packet time in milliseconds.
   * @return The corresponding VoE channel.
   */
  public static native int startChannel(String remoteHost, int remotePort, int localPort, int sendCodec, int sendPt, boolean useOutDtmf2833, int outDtmfPt, int ptime);
  
  
  /**
   * stopChannel
   * 
   * Destroys the channel GIPS audio connection.
   * 
   * @param ch The GIPS channel to destroy.
   * @return if successful.
   */
  public static native int stopChannel(int ch);
  
  
  /**
   * sendDtmf
   * 
   * This method is called to deliver DTMF to the far-end.
   * 
   * 
   * @param ch The specified GIPS channel where packets are being sent.
   * @param code The specific number of the DTMF button.
   * @param outDtmf The protocol can be RFC2833 or INBAND.
   * @return -1 if failure.
   */
  public static native int sendDtmf(int ch, int code, boolean outDtmf);
  
  
  /**
   * setHold
   * 
   * Start or stop audio packet stream.
   * 
   * @param ch
   * @param hold
   */
  public static native int setHold(int ch, boolean hold);  
  
  
  /**
   * setMute
   * 
   * As a general rule, the "Mic Mute" button activates this method on the channel.
   * 
   * 
   * @param ch GIPS channel.
   * @param mute silence or non-silence.
   */
  public static native int setMute(int ch, boolean mute);
  
  
  /**
   * preparePlay
   * 
   * Allows audio to be locally generated on GIPS channel before and during
   * conversation (i.e. dial tone, ring back, etc.).
   * 
   * 
   * @return res of initialization.
   */
  public static native int preparePlay();
  
  
  /**
   * unpreparePlay
   * 
   * Undoes preparePlay.
   */
  public static native int unpreparePlay();
  
  
  /**
   * playDtmf
   * 
   * Plays a DTMF tone locally.
   * 
   * @param dtmfCode The tone to play.
   * @return 0 if successful.
   */
  public static native int playDtmf(int dtmfCode);
  
  
  /**
   * startPlayFile
   * 
   * Starts reading the file and play it out.
   * 
   * @param filename The name of file to play.
   * @param loop If the file loops.
   * @return if initialization is successful.
   */
  public static native int startPlayFile(String filename, boolean loop);
  
  
  /**
   * stopPlayFile
   * 
   * Stops file playback.
   * 
   * @return result of stopping audio.
   */
  public static native int stopPlayFile();
  
  
  /**
   * isFilePlaying
   * 
   * @return True if a file is playing.
   */
  public static native boolean isFilePlaying();
  
  /**
   * setEncryption
   * 
   * @param status Used to enable or disable encryption.
   * @return 0 or -1 for success or failure.
   */
  public static native int setEncryption(boolean status);
  
  
  
  /**
   * getCodecIndex
   * 
   * This method gets the codec index (from the CODEC constants) based on the codec mime name.
   * 
   * 
   * @param mimeName Codec mime name (PCMA, ISAC, etc).
   * @return the codec index.
   */
  public static int getCodecIndex(String mimeName){
    int codecIndex = 0;
    
    if (mimeName.equalsIgnoreCase("PCMA")) codecIndex = CODEC_PCMA;
    else if (mimeName.equalsIgnoreCase("PCMU")) codecIndex = CODEC_PCMU;
    else if (mimeName.equalsIgnoreCase("G729")) codecIndex = CODEC_G729;
    else if (mimeName.equalsIgnoreCase("ISAC")) codecIndex = CODEC_ISAC;
    else if (mimeName.equalsIgnoreCase("ILBC")) codecIndex = CODEC_ILBC;
    else throw new IllegalArgumentException("Unknown codec for mime name: " + mimeName);
    
    return codecIndex;
  }
  
  static {
    Log.d(TAG, "Loading GIPS");
    try {
      System.loadLibrary("GIPSVEAndroidJavaWrapper");
    } catch (Error e) {
      Log.e(TAG, "Cannot load the GIPS Audio Engine library !!!", e);
    }
  }
}
