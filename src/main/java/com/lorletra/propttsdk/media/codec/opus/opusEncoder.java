/*
 * Encodes PCM frames into compressed packets through a native library loaded when the class is
 * first used. init obtains a native handle, configureAudio passes the sample rate, channel count
 * and bitrate to that handle, and encode2 runs one frame through it, so init must come first.
 * uninit frees the handle.
 */
package com.lorletra.propttsdk.media.codec.opus;

import com.lorletra.propttsdk.data.QueueElement;
import com.lorletra.propttsdk.media.codec.AudioConfig;
import com.lorletra.propttsdk.media.codec.CodecEncoder;
import com.lorletra.propttsdk.media.codec.EncodeCallback;
import com.lorletra.propttsdk.media.codec.VideoConfig;

public class opusEncoder extends CodecEncoder {

    private long nativeHandle = 0;


    static {
        try
        {
            System.loadLibrary("OpusEncoder");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    @Override
    public int encode2(QueueElement q, EncodeCallback encodeCallback) {
        // Each call writes into a new 640-byte array, which becomes q's buffer. q's length is set
        // to the native return value, and the callback runs on every call.
        byte[] encodedResult = new byte[640];
        int encoded = encode(q.buffer, q.bufferLen, encodedResult, encodedResult.length, nativeHandle);
        q.bufferLen = encoded;
        q.buffer = encodedResult;
        encodeCallback.onEncoded(codec,q);
        return encoded;
    }

    @Override
    public int configureAudio(AudioConfig config) {
        audioConfig = config;
        int sampleRate = config.getSampleRate();
        int ch = config.getChannelCount();
        int bitrate = config.getBps();
        // Options are given by number: 4 carries the sample rate, 5 the channel count and 1 the
        // bitrate, all applied to the handle created by init.
        configure(4, sampleRate, nativeHandle);
        configure(5,ch, nativeHandle);
        configure(1,bitrate, nativeHandle);
        return 0;
    }



    public int init() {
        // Releasing first lets init be called again without keeping the older native encoder.
        uninit();
        nativeHandle = initialize();
        return 0;
    }

    @Override
    public int uninit() {
        if(nativeHandle != 0)
            uninitialize(nativeHandle);
        nativeHandle = 0;
        return 0;
    }

    @Override
    public int configureVideo(VideoConfig config) {
        return 0;
    }




    protected native long initialize();

    protected native int configure(int option, int value, long mHandle);

    protected native int getInfo(int idx, long mHandle);

    protected native int encode(byte[] data, int dataLen, byte[] encoded, int encodedLen, long handle);

    protected native int getCodecInfo(byte[] pcodec, int codecLen, long handle);

    protected native int uninitialize(long handle);
}
