/*
 * Decodes H.265 through native methods backed by libraries loaded when the class initialises.
 * decode ignores input until a VPS packet or an IDR key frame has been seen. It then decodes into
 * a frame-sized buffer and asks the native side for a frame type: one type updates the stored
 * dimensions and buffer size, and most other types deliver the frame through the callback. init
 * creates the native handle that every native call takes, uninit frees it, and flush re-arms the
 * key-frame gate.
 */
package com.lorletra.propttsdk.media.codec.H265;

import com.lorletra.propttsdk.data.QueueElement;
import com.lorletra.propttsdk.media.MediaConfig;
import com.lorletra.propttsdk.media.codec.AudioConfig;
import com.lorletra.propttsdk.media.codec.DecodeCallback;
import com.lorletra.propttsdk.media.codec.MCDecoder;
import com.lorletra.propttsdk.media.codec.VideoConfig;
import com.lorletra.propttsdk.utils.DLog;
import com.lorletra.propttsdk.utils.Util;

// ffmpeg 사용
public class H265Decoder extends MCDecoder {

    static {

        try {
            // These are loaded once, when the class is first initialised, before any native method
            // can run.
            System.loadLibrary("avutil-55");
            System.loadLibrary("avcodec-57");
            System.loadLibrary("H265-decoder");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Zero means there is no native decoder; init sets this handle and it is passed to every
     * native call.
     */
    private long nativeHandle = 0;
    /**
     * Replaced by width * height * 3 / 2 once the native side reports dimensions.
     */
    private int frameBufferSize = 6220800;


    /**
     * Set by an IDR NAL; only flush, including the flush inside uninit, clears it.
     */
    private boolean isFirstIFrame = false;

    @Override
    public int configureAudio(AudioConfig audioConfig) {
        return 0;
    }

    @Override
    public int configureVideo(VideoConfig videoConfig) {
        this.videoConfig = videoConfig;
        return 0;
    }

    protected native long initialize();
    protected native int configure(int frameWidth, int frameHeight, long handle);
    protected native int decode(byte[] encoded, int encodedLength, byte[] decoded, int decodedLength, long handle);
    protected native int getInfo(int infoType, long handle);
    protected native int getCodecInfo(byte[] codecInfo, int codecInfoLength, long handle);
    protected native int uninitialize(long handle);
    @Override
    public synchronized int decode(int code, QueueElement q, DecodeCallback callback) {
        byte[] encodedData = q.buffer;
        if (encodedData.length < 4)
            return 0;
        if (q.bufferLen < 0 || q.bufferLen > encodedData.length)
            return 0;
        try{
            // For HEVC the type sits in bits 1..6 of the byte after the 4-byte start code.
            // Example: 0x40 gives 32 (VPS), and 0x26 gives 19.
            int nType = (encodedData[4] >> 1) & 0x3F; // nal_type
            DLog.log(TAG, "decode nalType : " + nType);

            if( nType == 19 || nType == 20 )
                isFirstIFrame = true;

            DLog.log(TAG, "decode isFirstIFrame : " + isFirstIFrame);

            // VPS가 있거나 or 키프레임이 처리되면 normal decoding...
            if( nType == 32 || isFirstIFrame  ) {
                // The buffer is allocated per call at the current size, so a size change takes
                // effect from the next call.
                byte[] decoded = new byte[frameBufferSize];

                int sizeToPrint = 32;
                // A VPS packet is dumped in full; other packets show at most 32 bytes.
                if (nType == 32)
                    sizeToPrint = q.bufferLen;
                else if ( q.bufferLen <= 32 )
                    sizeToPrint = q.bufferLen;
                Util.dump(q.buffer, 0, sizeToPrint);


                int decodeResult = decode(encodedData, q.bufferLen, decoded, decoded.length, nativeHandle);

                // 12: frame type, 8: frame width, 9: frame height
                int type = getInfo(12, nativeHandle);
                DLog.log(TAG, "decode decoded : " + decodeResult + " q.bufferLen : " + q.bufferLen + " frameType : " + type);
                // The decoded bytes are not delivered. The reported width and height go into
                // videoConfig, and the product is computed in long so it cannot overflow int.
                // Example: 1280x720 gives 1382400.
                if( type == 1001) {
                    videoConfig.setWidth(getInfo(8, nativeHandle));
                    videoConfig.setHeight(getInfo(9, nativeHandle));
                    videoConfig.setColorFormat(MediaConfig.YUV420);
                    long requiredSize = (long) videoConfig.getWidth() * videoConfig.getHeight() * 3 / 2;
                    if (requiredSize > 0 && requiredSize <= Integer.MAX_VALUE)
                        frameBufferSize = (int) requiredSize;
                }else if( type != 0 && type != 1002 ) {

                    // The whole buffer is handed on, not just decodeResult bytes.
                    q.buffer = decoded;
                    q.bufferLen = decoded.length;
                    callback.onFrame(code, super.codec, q);
                    return decodeResult;

                }

            }

        }catch (Exception e){
        }
        return 0;
    }

    @Override
    public byte[] getCodecInformation(){
        return null;
    }

    @Override
    public int flush() {
        // After a flush, decoding waits again for the next VPS or IDR.
        isFirstIFrame = false;

        return super.flush();
    }

    @Override
    public synchronized int init() {
        nativeHandle = initialize();

        return 0;
    }

    @Override
    public synchronized int uninit() {
        // Only a non-zero handle is freed. Zeroing it makes a repeated uninit skip the native
        // call.
        if( nativeHandle != 0 )
            uninitialize(nativeHandle);
        nativeHandle = 0;
        flush();
        return 0;
    }
}
