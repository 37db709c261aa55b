/*
 * Decodes encoded audio packets into PCM through a native library loaded when the class is first
 * used. init obtains a native handle, configureAudio passes the sample rate and channel count to
 * that handle, and decode runs one packet through it, so init has to come before the other calls.
 * decode replaces the buffer in the caller's queue element with the decoded bytes and passes the
 * element to the callback, and uninit frees the handle.
 */
package com.lorletra.propttsdk.media.codec.opus;

import com.lorletra.propttsdk.data.QueueElement;
import com.lorletra.propttsdk.media.codec.AudioConfig;
import com.lorletra.propttsdk.media.codec.DecodeCallback;
import com.lorletra.propttsdk.media.codec.MCDecoder;
import com.lorletra.propttsdk.media.codec.VideoConfig;
import com.lorletra.propttsdk.utils.DLog;

public class opusDecoder extends MCDecoder {

    /**
     * Zero means no native decoder is held, and uninit relies on this to skip the release.
     */
    private long nativeHandle = 0;

    static {
        try
        {
            System.loadLibrary("OpusDecoder");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public int init() {
        // Releasing first means a second init frees the earlier native decoder before creating a
        // new one.
        uninit();
        nativeHandle = initialize();
        return 0;
    }

    @Override
    public int uninit() {
        if(nativeHandle!=0)
            uninitialize(nativeHandle);
        nativeHandle = 0;
        return 0;
    }

    @Override
    public int decode(int seq, QueueElement q, DecodeCallback decodeCallback) {
        byte[] decodedResult = new byte[3840];
        int decoded = decode(q.buffer, q.bufferLen, decodedResult, decodedResult.length, nativeHandle);
        // A negative native result is returned as is, and q is left untouched.
        if (decoded < 0) {
            return decoded;
        }
        q.buffer = decodedResult;
        q.bufferLen = decoded;
        // The callback fires only when fewer than 3840 bytes come back. A result that fills the
        // whole array is logged and not delivered, although q already holds it.
        if (3840 > decoded) {
            decodeCallback.onFrame(seq, codec, q);
        } else {
            DLog.log(TAG, "EM-$$$$$$$$$$$$$$$$$$$$$$22 decode q.buffer.length : " + q.buffer.length + " q.bufferLen : " + q.bufferLen);
        }
        return decoded;
    }

    @Override
    public int configureAudio(AudioConfig config) {
        audioConfig = config;
        int sampleRate = config.getSampleRate();

        int ch = config.getChannelCount();
        configure(4, sampleRate, nativeHandle);
        configure(5,ch, nativeHandle);
        return 0;
    }

    @Override
    public int configureVideo(VideoConfig config) {
        return 0;
    }

    @Override
    public byte[] getCodecInformation() {
        byte pcodec[] = new byte[0];
        return pcodec;
    }

    protected native long initialize();

    protected native int configure(int option, int value, long mHandle);

    protected native int getInfo(int idx, long mHandle);

    protected native int decode(byte[] encoded, int encodedLen, byte[] decoded, int decodedLen, long mHandle);

    protected native int getCodecInfo(byte[] pcodec, int codecLen, long handle);

    protected native int uninitialize(long mHandle);

}
