/*
 * Common base for encoders and decoders: holds the numeric codec id set by the factories, a log
 * tag, and a fresh audio and video config for each instance.
 */
package com.lorletra.propttsdk.media.codec;

public abstract class CodecBase {
    public static final int NOT_SUPPORT_COLOR_FORMAT = -10;
    public int codec;
    protected final String TAG;
    protected AudioConfig audioConfig;
    protected VideoConfig videoConfig;

    public CodecBase() {
        TAG = getClass().getSimpleName();
        videoConfig = new VideoConfig();
        audioConfig = new AudioConfig();
    }

    public AudioConfig getAudioConfig() {
        return audioConfig;
    }

    public VideoConfig getVideoConfig() {
        return videoConfig;
    }
}
