package com.oblezo.android.media.service;

/**
 * The audio engine of a call, bound by AudioEngineConnection: channels (RTP), DTMF, mute,
 * loudspeaker, volume, and sound files played to the user.
 */
interface IAudioEngineService {
    int startChannel(String remoteHost, int remotePort, int localPort, int codecIndex, int payloadType, boolean outboundDtmf, int dtmfPayloadType);
    void stopChannel(int channel);
    void stopAllChannels();
    int getCodecIndex(String mime);
    void sendDtmf(int channel, int code, boolean outband);
    void setMute(int channel, boolean mute);
    void setLoudspeaker(boolean on);
    boolean isLoudspeaker();
    void startPlayFile(String path, boolean loop);
    void stopPlayFile();
    void setEncryption(boolean on);
    int getVolume();
    void setVolume(int volume);
}
