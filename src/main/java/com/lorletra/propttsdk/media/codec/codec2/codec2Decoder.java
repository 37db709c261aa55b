/*
 * Java side of a native decoder loaded from the Codec2Decoder library. init creates a native
 * handle, configureAudio passes the sample rate and channel count to it, and decode runs one
 * packet through it. The handle is the only state and every native call receives it, so init must
 * come before configureAudio or decode.
 */
package com.lorletra.propttsdk.media.codec.codec2;

import com.lorletra.propttsdk.data.QueueElement;
import com.lorletra.propttsdk.media.codec.AudioConfig;
import com.lorletra.propttsdk.media.codec.DecodeCallback;
import com.lorletra.propttsdk.media.codec.MCDecoder;
import com.lorletra.propttsdk.media.codec.VideoConfig;

public class codec2Decoder extends MCDecoder {
    /**
     * 0 means no native instance; uninit checks this before releasing.
     */
    private long nativeHandle = 0;

    protected native long initialize();

    protected native int uninitialize(long handle);

    protected native int getInfo(int infoId, long handle);

    protected native int getCodecInfo(byte[] buffer, int bufferSize, long handle);

    protected native int configure(int setinfoID, int setinfoVal, long handle);

    protected native int decode(byte[] in, int inSize, byte[] out, int outSize, long handle);

    static {
        try {
            System.loadLibrary("Codec2Decoder");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int configureAudio(AudioConfig audioConfig) {
        this.audioConfig = audioConfig;
        int samplerate = audioConfig.getSampleRate();
        int numChannel = audioConfig.getChannelCount();
        // Setting ids 4 and 5 receive the sample rate and the channel count; their return values
        // are ignored.
        configure(4, samplerate, this.nativeHandle);
        configure(5, numChannel, this.nativeHandle);
        return 0;
    }

    @Override
    public int configureVideo(VideoConfig videoConfig) {
        return 0;
    }

    @Override
    public int decode(int user, QueueElement queue, DecodeCallback decodeCallback) {
        // Output room is 3,840 bytes per call. The native return value becomes bufferLen, and the
        // callback fires whatever that value is.
        int framesize = 1920 * 2;
        byte[] buf = new byte[framesize];
        int ret = decode(queue.buffer, queue.bufferLen, buf, buf.length, this.nativeHandle);
        queue.buffer = buf;
        queue.bufferLen = ret;
        decodeCallback.onFrame(user, codec, queue);
        return ret;
    }

    @Override
    public int init() {
        // Calling init again releases the earlier handle first, so only one native instance is
        // held.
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

    @Override
    public byte[] getCodecInformation() {
        return new byte[0];
    }
}
