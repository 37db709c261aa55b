/*
 * Wraps a native MP4 writer behind a handle that openFile obtains and close releases. The expected
 * order is openFile, an optional writeHeader, then audio and video frames, then close. Frames of
 * both kinds are dropped until the first key frame of either kind arrives. close reports -1 unless
 * the file was opened, something was written and a key frame was seen.
 */
package com.lorletra.propttsdk.media.tools;

import com.lorletra.propttsdk.utils.DLog;

public class MP4Muxer {

    static {
        try{
            System.loadLibrary("MP4Muxer");
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    private final String tag = "MP4Muxer";

    /** 네이티브 핸들 */
    private long handle = 0;

    /**
     * Shared by audio and video: the first key frame of either stream sets it, and only openFile
     * or close clears it.
     */
    private boolean keyFrameSeen = false;
    /**
     * Set by a header or by any frame call, even one that is dropped, and it blocks any later
     * writeHeader.
     */
    private boolean hasWritten = false;

    private boolean opened = false;

    private String fileName = "";

    public int close() {
        int ret = 0;
        if(handle != 0) {
            ret = close(handle);
            handle = 0;
        }
        // This overrides the native result: a session with only a header written has seen no key
        // frame, so it returns -1.
        if(!opened || !hasWritten || !keyFrameSeen){
            ret = -1;
        }
        // The handle is cleared after the native close, so a later close without a new open does
        // not call the native close again.
        opened = false;
        keyFrameSeen = false;
        hasWritten = false;
        return ret;
    }

    public boolean isOpened() {
        return opened;
    }

    public int openFile(String fileName, int videoWidth) {
        DLog.log(tag, "openFile fileName : " + fileName);
        this.fileName = fileName;
        this.keyFrameSeen = false;
        this.hasWritten = false;
        // When the native handle is zero, handle and opened keep their earlier values and -1 is
        // returned.
        long nativeHandle = open(fileName, videoWidth);
        if (nativeHandle != 0) {
            this.handle = nativeHandle;
            opened = true;
            return 0;
        } else {
            return -1;
        }
    }

    public int writeAudioFrame(int isKeyFrame, byte[] data, int offset, int length) {
        int ret = 0;
        if (handle != 0 && opened) {
            hasWritten = true;
            if (isKeyFrame == 1) {
                keyFrameSeen = true;
            }
            // Until keyFrameSeen is set, the frame is skipped and 0 is returned.
            if (keyFrameSeen) {
                ret = writeAudioFrame(isKeyFrame == 1, data, offset, length, handle);
            }
        }
        return ret;
    }

    public int writeHeader(byte[] header, int length) {
        // The header is written only as the first write of a session; after any header or frame
        // call this returns 0 without writing.
        if (handle != 0 && opened && !hasWritten) {
            int iRet = writeHeader(header, length, handle);
            hasWritten = true;
            return iRet;
        }
        return 0;
    }

    public int writeVideoFrame(int isKeyFrame, byte[] data, int offset, int length) {
        int ret = 0;
        if (handle != 0 && opened) {
            hasWritten = true;
            if (isKeyFrame == 1) {
                keyFrameSeen = true;
            }
            if (keyFrameSeen) {
                ret = writeVideoFrame(isKeyFrame == 1, data, offset, length, handle);
            }
        }
        return ret;
    }

    protected native int close(long handle);

    protected native long open(String fileName, int videoWidth);

    protected native int writeAudioFrame(boolean isKeyFrame, byte[] data, int offset, int length, long handle);

    protected native int writeHeader(byte[] data, int length, long handle);

    protected native int writeVideoFrame(boolean isKeyFrame, byte[] data, int offset, int length, long handle);
}
