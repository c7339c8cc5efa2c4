package com.oblezo.android.media;

import android.content.Context;
import android.util.Log;

/*
 * Stand-in for AudioEngine that does not use GIPS: every method only logs
 * its name and returns a fixed result.
 */
public class DummyAudioEngine
{

  public static final int  CODEC_PCMA = 1;
  public static final int  CODEC_PCMU = 2;
  public static final int  CODEC_G729 = 3;
  public static final int  CODEC_ISAC = 4;
  public static final int  CODEC_ILBC = 5;

  private static final String TAG = "MVDummyAE";


  /**
   * init
   * 
   * @param context the current context
   * @param licenseName The GIPS license file.
   * @return always 0.
   */
  public static int init(Context context, String licenseName, boolean useISAC)
  {
      Log.d(TAG, "init");
      return 0;
  }


  /**
   * useCodecISAC
   * 
   *
   * @param enable Use for wideband.
   * @return always 0.
   */
  public static int useCodecISAC(boolean enable)
  {
      Log.d(TAG, "useCodecISAC");
      return 0;
  }
  
  
  /**
   * deinit
   * 
   * @return always 0.
   */
  public static int deinit()
  {
      Log.d(TAG, "deinit");
      return 0;
  }
  
  
  /**
   * setVolume
   * 
   * @param volume level between 0 and 255
   * @return always 0.
   */
  public static int setVolume(int volume)
  {
      Log.d(TAG, "setVolume");
      return 0;
  }
  
  
  /**
   * getVolume
   * 
   * @return always 0.
   */
  public static int getVolume()
  {
      Log.d(TAG, "getVolume");
      return 0;
  }
  
  
  /**
   * setLoudspeaker
   * 
   * @param enable
   * @return always 0.
   */
  public static int setLoudspeaker(boolean enable)
  {
      Log.d(TAG, "setLoudspeaker");
      return 0;
  }
  
  
  /**
   * isLoudspeaker
   * 
   * @return always false.
   */
  public static boolean isLoudspeaker()
  {
      Log.d(TAG, "isLoudspeaker");
      return false;
  }
  

  /**
   * startChannel
   *  
   * Uses a ptime of 30 ms for iLBC and 20 ms for the other codecs.
   * 
   * @param remoteHost The address to send outbound packets to.
   * @param remotePort The remote port for packet delivery.
   * @param localPort The phone's UDP port for receiving packets.
   * @param sendCodec The codec used for call communication (iSAC, G.729, etc).
   * @param sendPt The codec's "payload type" value.
   * @param useOutDtmf2833 If true, DTMF is sent through RFC 2833 packets.
   * @param outDtmfPt "payload type" for DTMF transmission
   * @return always 0.
   */
  public static int startChannel(String remoteHost, int remotePort, int localPort, int sendCodec, int sendPt, boolean useOutDtmf2833, int outDtmfPt)
  {
      return startChannel(remoteHost, remotePort, localPort, sendCodec, sendPt, useOutDtmf2833, outDtmfPt,
              (sendCodec == CODEC_ILBC ? 30 : 20));
  }
  
  
  /**
   * startChannel
   *  
   * @param remoteHost The address to send outbound packets to.
   * @param remotePort The remote port for packet delivery.
   * @param localPort The phone's UDP port for receiving packets.
   * @param sendCodec The codec used for call communication (iSAC, G.729, etc).
   * @param sendPt The codec's "payload type" value.
   * @param useOutDtmf2833 If true, DTMF is sent through RFC 2833 packets.
   * @param outDtmfPt "payload type" for DTMF transmission
   * @param ptime Packet time in milliseconds.
   * @return always 0.
   */
  public static int startChannel(String remoteHost, int remotePort, int localPort, int sendCodec, int sendPt, boolean useOutDtmf2833, int outDtmfPt, int ptime)
  {
      Log.d(TAG, "startChannel");
      return 0;
  }
  
  
  /**
   * stopChannel
   * 
   * @param ch The channel to destroy.
   * @return always 0.
   */
  public static int stopChannel(int ch)
  {
      Log.d(TAG, "stopChannel");
      return 0;
  }
  
  
  /**
   * sendDtmf
   * 
   * @param ch The channel where packets are being sent.
   * @param code The specific number of the DTMF button.
   * @param outDtmf The protocol can be RFC2833 or INBAND.
   * @return always 0.
   */
  public static int sendDtmf(int ch, int code, boolean outDtmf)
  {
      Log.d(TAG, "sendDtmf");
      return 0;
  }
  
  
  /**
   * setHold
   * 
   * @param ch
   * @param outgoing
   * @return always 0.
   */
  public static int setHold(int ch, boolean outgoing)
  {
      Log.d(TAG, "setHold");
      return 0;
  }
  
  
  
  /**
   * setMute
   * 
   * @param ch channel.
   * @param inputMute silence or non-silence.
   * @return always 0.
   */
  public static int setMute(int ch, boolean inputMute)
  {
      Log.d(TAG, "setMute");
      return 0;
  }
  
  
  /**
   * preparePlay
   * 
   * @return always 0.
   */
  public static int preparePlay()
  {
      Log.d(TAG, "preparePlay");
      return 0;
  }
  
  
  /**
   * unpreparePlay
   * 
   * @return always 0.
   */
  public static int unpreparePlay()
  {
      Log.d(TAG, "unpreparePlay");
      return 0;
  }
  
  
  /**
   * playDtmf
   * 
   * @param dtmfCode The tone to play.
   * @return always 0.
   */
  public static int playDtmf(int dtmfCode)
  {
      Log.d(TAG, "playDtmf");
      return 0;
  }
  
  
  /**
   * startPlayFile
   * 
   * @param file The name of file to play.
   * @param loop If the file loops.
   * @return always 0.
   */
  public static int startPlayFile(String file, boolean loop)
  {
      Log.d(TAG, "startPlayFile");
      return 0;
  }
  
  
  /**
   * stopPlayFile
   * 
   * @return always 0.
   */
  public static int stopPlayFile()
  {
      Log.d(TAG, "stopPlayFile");
      return 0;
  }
  
  
  /**
   * isFilePlaying
   * 
   * @return always false.
   */
  public static boolean isFilePlaying()
  {
      Log.d(TAG, "isFilePlaying");
      return false;
  }
   

  /**
   * setEncryption
   * 
   * @param EncryptionKey Used to enable or disable encryption.
   * @return always 0.
   */
  public static int setEncryption(boolean EncryptionKey)
  {
      Log.d(TAG, "setEncryption");
      return 0;
  }
  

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
      Log.w(TAG, "DUMMY AUDIO ENGINE, NOT USING GIPS!!!");
  }
}
