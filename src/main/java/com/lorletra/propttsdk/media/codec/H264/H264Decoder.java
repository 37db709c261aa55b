/*
 * Software H.264 decoder backed by native libraries: init obtains a native handle, decode passes
 * each NAL unit to native code and reports finished pictures through the callback, and uninit
 * releases the handle. Input is ignored until an IDR unit arrives, but SPS units are passed down
 * regardless; flush and uninit reset that gate.
 */
package com.lorletra.propttsdk.media.codec.H264;

import com.lorletra.propttsdk.data.QueueElement;
import com.lorletra.propttsdk.media.MediaConfig;
import com.lorletra.propttsdk.media.codec.AudioConfig;
import com.lorletra.propttsdk.media.codec.DecodeCallback;
import com.lorletra.propttsdk.media.codec.MCDecoder;
import com.lorletra.propttsdk.media.codec.VideoConfig;

public class H264Decoder extends MCDecoder {
    private int frameBufferSize;
    private boolean started;
    private long nativeHandle;

    static {
        try {
            System.loadLibrary("avutil-55");
            System.loadLibrary("avcodec-57");
            System.loadLibrary("H264-decoder");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public H264Decoder() {
        nativeHandle = 0;
        // Initial output buffer size; after the native side reports a size change it becomes
        // width*height*3/2.
        frameBufferSize = 3110400;
        started = false;
    }

    public int configureAudio(AudioConfig config) {
        return 0;
    }

    public int configureVideo(VideoConfig config) {
        videoConfig = config;
        return 0;
    }

    public byte[] getCodecInformation() {
        return null;
    }

    public synchronized int init() {
        nativeHandle = initialize();
        return 0;
    }

    public synchronized int uninit() {
        if (nativeHandle != 0)  uninitialize(nativeHandle);
        nativeHandle = 0;
        flush();
        return 0;
    }

    public synchronized int decode(int via, QueueElement data, DecodeCallback callback) {
        byte[] src = data.buffer;

        if (src.length < 4) return 0;

        try {
            // The NAL header follows a 4-byte start code, so its low five bits give the H.264 unit
            // type: 5 is IDR, 7 is SPS.
            int nal_unit_type = src[4] & 31;

            if (nal_unit_type == 5)   started = true;

            if ((nal_unit_type == 7) || (started)) {
                // A new buffer is allocated per call because it replaces data.buffer when a
                // picture is delivered.
                byte[] dst = new byte[frameBufferSize];
  
                int ret = decode(src, data.bufferLen, dst, frameBufferSize, nativeHandle);
                int gotPicture = getInfo(12, nativeHandle);
                if (gotPicture == 1001) {
                    // picture size changed: resize the output buffer
                    videoConfig.setWidth(getInfo(8, nativeHandle));
                    videoConfig.setHeight(getInfo(9, nativeHandle));
                    videoConfig.setColorFormat(MediaConfig.YUV420);
                    // For example 640x480 gives 640*480*3/2 = 460800 bytes. The frame that
                    // reported the change is not delivered; the next call uses the new size.
                    frameBufferSize = (videoConfig.getWidth() * videoConfig.getHeight() * 3 / 2);

                } else if ((gotPicture != 0) && (gotPicture != 1002)) {
                    videoConfig.setColorFormat(MediaConfig.YUV420);

                    // The input element is reused to carry the decoded picture, and only here does
                    // the native return value reach the caller; every other path returns 0.
                    data.buffer = dst;
                    data.bufferLen = frameBufferSize;
                    callback.onFrame(via, this.codec, data);
                    return ret;
                }
            }
        } catch (Exception e) {
        }
        return 0;
    }

    public int flush() {
        started = false;
        return super.flush();
    }

    protected native int configure(int paramInt1, int paramInt2, long paramLong);

    protected native int decode(byte[] paramArrayOfByte1, int paramInt1, byte[] paramArrayOfByte2, int paramInt2, long paramLong);

    protected native int getCodecInfo(byte[] paramArrayOfByte, int paramInt, long paramLong);

    protected native int getInfo(int paramInt, long paramLong);

    protected native long initialize();

    protected native int uninitialize(long paramLong);
}
