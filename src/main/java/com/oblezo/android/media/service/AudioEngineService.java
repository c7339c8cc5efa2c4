/*
 * Exposes the engine through an AIDL stub returned from onBind; each call forwards to a static
 * DummyAudioEngine method, while the service records the channels it started so that
 * stopAllChannels and onDestroy can stop each one still open. The engine is initialised in
 * onCreate, which runs before onBind hands out the binder, and is deinitialised in onDestroy after
 * the channels are stopped.
 */
package com.oblezo.android.media.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.oblezo.android.media.DummyAudioEngine;
import com.oblezo.mvutil.Log;
import com.dalsaren.fbphone.VonageApplication;

import java.util.HashSet;
import java.util.Set;

/**
 * The bound service that runs the audio engine of calls. The engine is DummyAudioEngine
 * (the native GIPS engine, AudioEngine, is not available), so channels carry no audio.
 */
public class AudioEngineService extends Service {

    private static final String TAG = "AEService";

    /** the channels started and not stopped yet */
    private final Set<Integer> channels = new HashSet<Integer>();

    /**
     * Binder calls can arrive on several binder threads at once, so every access to channels locks
     * the set.
     */
    private final IAudioEngineService.Stub binder = new IAudioEngineService.Stub() {

        public int startChannel(String remoteHost, int remotePort, int localPort, int codecIndex,
                int payloadType, boolean outboundDtmf, int dtmfPayloadType) {
            int channel = DummyAudioEngine.startChannel(remoteHost, remotePort, localPort, codecIndex,
                    payloadType, outboundDtmf, dtmfPayloadType);
            // A negative result means no channel was opened, so nothing is recorded and the caller
            // gets the negative value back.
            if (channel >= 0) {
                synchronized (channels) {
                    channels.add(channel);
                }
            }
            return channel;
        }

        public void stopChannel(int channel) {
            synchronized (channels) {
                channels.remove(channel);
            }
            // The engine is told to stop the channel even when it was not in the set.
            DummyAudioEngine.stopChannel(channel);
        }

        public void stopAllChannels() {
            stopChannels();
        }

        public int getCodecIndex(String mime) {
            return DummyAudioEngine.getCodecIndex(mime);
        }

        public void sendDtmf(int channel, int code, boolean outband) {
            DummyAudioEngine.sendDtmf(channel, code, outband);
        }

        public void setMute(int channel, boolean mute) {
            DummyAudioEngine.setMute(channel, mute);
        }

        public void setLoudspeaker(boolean on) {
            DummyAudioEngine.setLoudspeaker(on);
        }

        public boolean isLoudspeaker() {
            return DummyAudioEngine.isLoudspeaker();
        }

        public void startPlayFile(String path, boolean loop) {
            DummyAudioEngine.startPlayFile(path, loop);
        }

        public void stopPlayFile() {
            DummyAudioEngine.stopPlayFile();
        }

        public void setEncryption(boolean on) {
            DummyAudioEngine.setEncryption(on);
        }

        public int getVolume() {
            return DummyAudioEngine.getVolume();
        }

        public void setVolume(int volume) {
            DummyAudioEngine.setVolume(volume);
        }
    };

    private void stopChannels() {
        synchronized (channels) {
            // Iteration and clear share one lock, so a concurrent startChannel or stopChannel
            // waits until the set is empty and cannot change it mid-loop.
            for (int channel : channels) {
                DummyAudioEngine.stopChannel(channel);
            }
            channels.clear();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");
        // Runs once for each service instance.
        DummyAudioEngine.init(this, VonageApplication.audioEngineKey, false);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        // Channels are stopped before deinit, while the engine is still initialised.
        stopChannels();
        DummyAudioEngine.deinit();
        super.onDestroy();
    }
}
