/*
 * Wraps a native MP4 muxer reached through a long handle returned by open, forwarding header,
 * audio and video frames and tracking whether anything usable was written. Callers must call
 * openFile first; until a non-zero handle exists, each write method returns 0 without reaching
 * native code. Frames are dropped until the first key frame (frame_type 1) arrives, and because
 * audio and video share one flag, a key frame on either stream unlocks both. close releases the
 * handle and resets all state so the object can be opened again.
 */
package com.lorletra.proptt.upload.jni;

import com.lorletra.propttsdk.utils.DLog;

public class MP4UploadMuxer {
    private final String TAG = "MP4UploadMuxer";

    static {
        try {
            System.loadLibrary("MP4UploadMuxer");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Native handle; 0 means no file is open.
     */
    private long ptr = 0;

    private boolean isWroteFirstKeyFrame = false;
    private boolean isWroteHeader = false;
    private boolean isOpened = false;

    private String path = "";

    public MP4UploadMuxer() {

    }

    public int openFile(String fileName, int nWidth, int nHeight, int nBitrate, int nSamplerate, int nQCOffset) {
        DLog.log(TAG, "openFile fileName : " + fileName);
        this.path = fileName;

        isWroteFirstKeyFrame = false;
        isWroteHeader = false;

        long _ptr = 0;

        _ptr = open(fileName, nWidth, nHeight, nBitrate, nSamplerate, nQCOffset);

        // A zero handle means native open failed; ptr and isOpened keep their previous values and
        // -1 is returned.
        if (_ptr != 0) {
            ptr = _ptr;
            isOpened = true;
            return 0;
        } else {
            return -1;
        }
    }

    public int writeHeader(byte[] aheader, int headerLength) {
        if (ptr == 0 || !isOpened || isWroteHeader) return 0;

        // Header bytes go through the native video-frame call as a non-key frame with timestamp 0,
        // and isWroteHeader then blocks any second header.
        int ret = writeVideoFrame(false, aheader, headerLength, 0, ptr);

        isWroteHeader = true;

        return ret;
    }

    public int writeAudioFrame(int frame_type, byte[] data, int size, int timestamp) {
        if (ptr == 0 || !isOpened) return 0;

        // Any accepted frame also counts as a written header, which close checks.
        isWroteHeader = true;

        // frame type 1 marks a key frame
        if(frame_type == 1) {
            isWroteFirstKeyFrame = true;
        }

        if(isWroteFirstKeyFrame) {
            // frame_type 1 becomes the native key flag; e.g. after a key frame, audio frames of
            // type 0 are forwarded with key false.
            int ret = writeAudioFrame((frame_type == 1), data, size, timestamp, ptr);
            return ret;
        }

        return 0;
    }

    public int writeVideoFrame(int frame_type, byte[] data, int size, int timestamp) {
        if (ptr == 0 || !isOpened) return 0;

        isWroteHeader = true;

        if(frame_type == 1) {
            isWroteFirstKeyFrame = true;
        }

        if(isWroteFirstKeyFrame) {
            int ret = writeVideoFrame((frame_type == 1), data, size, timestamp, ptr);
            return ret;
        }

        return 0;
    }

    /**
     * Returns -1 when nothing was opened or no header and key frame were written, even if the
     * native close succeeded. The handle is cleared, so a second close does not pass it to native
     * code again.
     */
    public int close() {
        int ret = 0;

        if (ptr != 0) {
            ret = close(ptr);
            ptr = 0;
        }

        if (!isOpened || !isWroteHeader || !isWroteFirstKeyFrame) {
            ret = -1;
        }

        isOpened = false;
        isWroteFirstKeyFrame = false;
        isWroteHeader = false;

        return ret;
    }

    public boolean isOpened() {
        return isOpened;
    }

    protected native long open(String fileName, int nWidth, int nHeight, int nBitrate, int nSamplerate, int nQCOffset);
    protected native int writeHeader(byte[] aheader, int headerLength, long _ptr);
    protected native int writeAudioFrame(boolean key, byte[] data, int size, int timestamp, long _ptr);
    protected native int writeVideoFrame(boolean key, byte[] data, int size, int timestamp, long _ptr);
    protected native int close(long _ptr);
}
