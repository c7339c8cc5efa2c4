/*
 * Mutes or unmutes the alarm, music, notification, ring, system and voice-call streams through the
 * platform AudioManager, and muting can leave one chosen stream audible.
 */
package com.oblezo.android.media;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;

import com.dalsaren.fbphone.VonageApplication;

public class AudioUtils extends Application{
  public static void muteAllAudio(int stream){
    AudioManager am = (AudioManager) VonageApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
    
    am.setStreamMute(AudioManager.STREAM_ALARM, true);
    am.setStreamMute(AudioManager.STREAM_MUSIC, true);
    am.setStreamMute(AudioManager.STREAM_NOTIFICATION, true);
    am.setStreamMute(AudioManager.STREAM_RING, true);
    am.setStreamMute(AudioManager.STREAM_SYSTEM, true);
    am.setStreamMute(AudioManager.STREAM_VOICE_CALL, true);
    // Runs after the six mutes so the chosen stream ends up unmuted; for example,
    // muteAllAudio(AudioManager.STREAM_VOICE_CALL) leaves only the voice-call stream audible.
    am.setStreamMute(stream,false);
  } 
  
  /**
   * Clears the mute on the same six streams that muteAllAudio sets.
   */
  public static void unMuteAllAudio(int stream){
    AudioManager am = (AudioManager) VonageApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
    am.setStreamMute(AudioManager.STREAM_ALARM, false);
    am.setStreamMute(AudioManager.STREAM_MUSIC, false);
    am.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
    am.setStreamMute(AudioManager.STREAM_RING, false);
    am.setStreamMute(AudioManager.STREAM_SYSTEM, false);
    am.setStreamMute(AudioManager.STREAM_VOICE_CALL, false);
  }
  
}
