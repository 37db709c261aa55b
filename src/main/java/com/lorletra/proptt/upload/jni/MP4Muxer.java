/*
 * Writes audio and video frames into one file through a native library, keeping the native handle
 * returned by open in ptr. Callers open a file, may pass SPS/PPS bytes through writeHeader, feed
 * frames, then call close. Audio and video share one key-frame flag, so no frame of either kind
 * reaches native code until a type-1 frame has been seen. close reports -1 unless the file was
 * opened, a header or frame call was made and that key frame arrived.
 */
package com.lorletra.proptt.upload.jni;

import com.lorletra.propttsdk.utils.DLog;

public class MP4Muxer {
    private final String TAG = "MP4Muxer";

    private long ptr = 0;
    private boolean isWroteFirstKeyFrame = false;
    private boolean isWroteHeader = false;
    private boolean isOpened = false;
    private String path = "";


    static {
        try {
            // The native library is loaded once, when the class is first initialised, before any
            // native method can run.
            System.loadLibrary("MP4Muxer");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public MP4Muxer() {

    }

    public int openFile(String fileName, int audioCodecId, int videoCodecId, int width, int height, int sample_rate) {
        DLog.log(TAG, "openFile fileName : " + fileName);
        path = fileName;
        // Flags are cleared before the native open, so a new file starts with no header and no key
        // frame recorded, even if the open then fails.
        this.isWroteFirstKeyFrame = false;
        this.isWroteHeader = false;
        long ptr = open(fileName, audioCodecId, videoCodecId, width, height, sample_rate);
        // A zero handle means the native open failed; -1 is returned and neither ptr nor isOpened
        // is changed.
        if(ptr == 0)
            return -1;
        this.ptr = ptr;
        this.isOpened = true;
        return 0;
    }

    public int writeHeader(byte[] spsPPs, int spsPPsLen) {
        // The header is written at most once per file; a repeat call, or one before a good open,
        // returns 0 without reaching native code.
        if (ptr == 0 || !isOpened || isWroteHeader) {
            return 0;
        }
        // The SPS/PPS bytes go through the native video-frame writer as a non-key frame with
        // timestamp 0.
        int ret = writeVideoFrame(false, spsPPs, spsPPsLen, 0, this.ptr);
        this.isWroteHeader = true;
        return ret;
    }

    public int writeAudioFrame(int type, byte[] data, int length, int timeStamp) {
        if (ptr == 0 || !isOpened)
            return 0;
        this.isWroteHeader = true;
        if (type == 1) {
            this.isWroteFirstKeyFrame = true;
        }
        int ret = 0;
        // Until a type-1 frame has arrived on either stream, frames are dropped and 0 is returned;
        // for example audio, audio, video type 1, audio writes only the last two.
        if (this.isWroteFirstKeyFrame) {
            ret = writeAudioFrame((type == 1), data, length, timeStamp, this.ptr);
        }
        return ret;
    }

    public int writeVideoFrame(int type, byte[] data, int length, int timeStamp) {
        if (ptr == 0 || !isOpened)
            return 0;

        this.isWroteHeader = true;
        if (type == 1) {
            this.isWroteFirstKeyFrame = true;
        }
        int ret = 0;
        if (this.isWroteFirstKeyFrame) {
            ret = writeVideoFrame((type == 1), data, length, timeStamp, this.ptr);
        }
        return ret;
    }

    public int close() {
        int ret = 0;
        if (ptr != 0)
            ret = close(ptr);
        // The native close runs whenever a handle exists, but its result becomes -1 if the file
        // was not opened, no header or frame call was made, or no key frame was seen.
        int result = !isOpened || !isWroteHeader || !isWroteFirstKeyFrame ? -1 : ret;
        // ptr is reset here, so a later call on this object does not pass the old handle to
        // native code.
        this.ptr = 0;
        this.isOpened = false;
        this.isWroteFirstKeyFrame = false;
        this.isWroteHeader = false;

        return result;
    }

    public boolean isOpened() {
        return this.isOpened;
    }

    protected native long open(String fileFullPath, int audioCodecId, int videoCodecId, int width, int height, int sample_rate);

    protected native int writeHeader(byte[] spsPPs, int spsPPsLen, long ptr);

    protected native int writeVideoFrame(boolean isKey, byte[] data, int length, int timeStamp, long ptr);

    protected native int writeAudioFrame(boolean isKey, byte[] data, int length, int timeStamp, long ptr);

    protected native int close(long ptr);
}
