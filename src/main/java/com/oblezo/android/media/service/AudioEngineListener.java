package com.oblezo.android.media.service;

/**
 * Told by AudioEngineConnection when the AudioEngineService is bound and when it goes away.
 */
public interface AudioEngineListener {

    void onServiceStart(IAudioEngineService service);

    void onServiceStop();
}
