/*
 * Java side of a native encoder loaded from the Codec2Encoder library. init creates a native
 * handle, configureAudio sends the sample rate, channel count and bit rate to it, and encode2 runs
 * one input buffer through it into a 640-byte output array. Every native call receives the handle,
 * so init must come first.
 */
package com.lorletra.propttsdk.media.codec.codec2;

import com.lorletra.propttsdk.data.QueueElement;
import com.lorletra.propttsdk.media.codec.AudioConfig;
import com.lorletra.propttsdk.media.codec.CodecEncoder;
import com.lorletra.propttsdk.media.codec.EncodeCallback;
import com.lorletra.propttsdk.media.codec.VideoConfig;

public class codec2Encoder extends CodecEncoder {
    /**
     * 0 means no native instance; uninit checks this before releasing.
     */
    private long nativeHandle = 0;

    protected native long initialize();

    protected native int uninitialize(long handle);

    protected native int getInfo(int infoId, long handle);

    protected native int getCodecInfo(byte[] buffer, int bufferSize, long handle);

    protected native int configure(int setinfoID, int setinfoVal, long handle);

    protected native int encode(byte[] in, int inSize, byte[] out, int outSize, long handle);

    static {
        try {
            System.loadLibrary("Codec2Encoder");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int encode2(QueueElement queue, EncodeCallback encodeCallback) {
        // A fresh array is allocated on each call, so the callback may keep the buffer. bufferLen
        // takes the native return value, and the callback runs regardless of that value.
        int framesize = 640;
        byte[] buf = new byte[framesize];
        int ret = encode(queue.buffer, queue.bufferLen, buf, buf.length, this.nativeHandle);
        queue.bufferLen = ret;
        queue.buffer = buf;
        encodeCallback.onEncoded(codec, queue);
        return ret;
    }

    @Override
    public int configureAudio(AudioConfig audioConfig) {
        this.audioConfig = audioConfig;
        int samplerate = audioConfig.getSampleRate();
        int numChannel = audioConfig.getChannelCount();
        int bitrate = audioConfig.getBps();
        // Setting ids 4, 5 and 1 receive the sample rate, channel count and bit rate; their return
        // values are ignored.
        configure(4, samplerate, this.nativeHandle);
        configure(5, numChannel, this.nativeHandle);
        configure(1, bitrate, this.nativeHandle);
        return 0;
    }

    @Override
    public int configureVideo(VideoConfig videoConfig) {
        return 0;
    }

    public int init() {
        // Running init again releases any earlier handle before a new one is created.
        uninit();
        this.nativeHandle = initialize();
        return 0;
    }

    @Override
    public int uninit() {
        if (this.nativeHandle != 0)
            uninitialize(this.nativeHandle);
        this.nativeHandle = 0;
        return 0;
    }
}
