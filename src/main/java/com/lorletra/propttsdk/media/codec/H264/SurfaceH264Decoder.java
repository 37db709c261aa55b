/*
 * Hardware H.264 decoding through Android MediaCodec, rendering pictures straight onto a
 * TextureView's surface rather than returning them. init creates the codec, but it is configured
 * only when a buffer starting with an SPS unit arrives while a texture is available:
 * configureCodec splits it into SPS and PPS, sets them as csd-0 and csd-1 and starts the codec on
 * an OutputSurface. decode then feeds units from the first IDR onward. As the view's texture
 * listener, the decoder rebuilds the codec from the saved SPS buffer when a texture appears and
 * stops feeding when it is destroyed.
 */
package com.lorletra.propttsdk.media.codec.H264;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;
import android.view.TextureView;

import com.lorletra.propttsdk.data.QueueElement;
import com.lorletra.propttsdk.media.codec.AudioConfig;
import com.lorletra.propttsdk.media.codec.DecodeCallback;
import com.lorletra.propttsdk.media.codec.MCDecoder;
import com.lorletra.propttsdk.media.codec.VideoConfig;
import com.lorletra.propttsdk.utils.DLog;
import com.lorletra.propttsdk.utils.Util;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class SurfaceH264Decoder extends MCDecoder implements TextureView.SurfaceTextureListener {
    private static String defaultMime = "video/avc";
    private String mime = "";
    /**
     * Timestamp of the first frame after configuration; later timestamps are made relative to it.
     * 0 means unset, and configureCodec resets it.
     */
    private long baseTimeStamp = 0;

    private MediaCodec              mediaCodec  = null;
    private MediaCodec.BufferInfo   bufferInfo = null;
    /**
     * Input buffers of the started codec, indexed by the value dequeueInputBuffer returns; null
     * while the codec is stopped.
     */
    private ByteBuffer[]            inputBuffers = null;
    private MediaFormat             mediaFormat = null;
    private OutputSurface           outputSurface;
    private byte[] spsData = null;
    private byte[] ppsData = null;

    /**
     * Surface handed to MediaCodec as its output, plus the state decode checks: ready is set only
     * after the codec has started on it, and keyFrameSeen holds back input until an IDR unit.
     */
    private class OutputSurface extends Surface {
        private SurfaceTexture texture;
        private boolean ready;
        private boolean keyFrameSeen;

        public OutputSurface(SurfaceTexture surfaceTexture) {
            super(surfaceTexture);
            this.ready = false;
            this.keyFrameSeen = false;
            this.texture = surfaceTexture;
        }
    }

    @Override
    public int configureVideo(VideoConfig config) {
        // The codec is recreated so the new width and height reach MediaFormat; because uninit
        // clears ready, the next SPS buffer through decode configures and starts it again.
        uninit();
        videoConfig = config;
        init();
        return 0;
    }

    @Override
    public int configureAudio(AudioConfig config) {
        return 0;
    }

    @Override
    public byte[] getCodecInformation() {
        return null;
    }

    @Override
    public synchronized int decode(int via, QueueElement data, DecodeCallback callback) {
        int nal_unit_type;
        int index;
        byte[] buffer = data.buffer;
        int length = data.bufferLen;
        // Example: timeStamp 900000 gives 10000; if the first frame after configuration had 450000
        // (5000), this frame is queued at 5000.
        long timestamp = data.timeStamp / 90;
        if (baseTimeStamp == 0) baseTimeStamp = timestamp;
        timestamp -= baseTimeStamp;
        // Before init, or after uninit, input is dropped with 0.
        if (mediaCodec == null)  return 0;
        // The 4-byte start code is required; data without it is rejected with -1. A buffer of
        // exactly four bytes has no NAL header and is treated as type 0.
        if ((buffer != null) && (length >= 4)) {
            if ((buffer[0] == 0) && (buffer[1] == 0) && (buffer[2] == 0) && (buffer[3] == 1)) {
                nal_unit_type = length > 4 ? buffer[4] & 0x1f : 0;
            } else {
                DLog.log(TAG, "H264NativeDecoder decode no startCode");
                return -1;
            }
            // Once ready, buffers go to the codec from the first IDR on; until then only type-7
            // buffers are used, to configure it.
            if ((outputSurface != null) && (outputSurface.ready)) {
                if ((!outputSurface.keyFrameSeen) && (nal_unit_type == 5)) {
                    outputSurface.keyFrameSeen = true;
                }
                // frames before the first IDR frame are dropped
                if (outputSurface.keyFrameSeen) {
                    try {
                        // Waits at most 1000 microseconds for a free input buffer.
                        index = mediaCodec.dequeueInputBuffer(1000);
                        if (index >= 0) {
                            inputBuffers[index].put(buffer);
                            inputBuffers[index].clear();
                            inputBuffers[index].position(0);
                            mediaCodec.queueInputBuffer(index, 0, length, timestamp, 0);
                        }
                        // Output is polled without waiting, at most one buffer per input;
                        // releasing with render=true draws it on the surface.
                        int outIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
                        if (outIndex >= 0) {
                            mediaCodec.releaseOutputBuffer(outIndex, true);
                        } else if (outIndex == -3) {
                            DLog.log(getClass().getSimpleName(), "outputBufferIndex - INFO_OUTPUT_BUFFERS_CHANGED");
                        } else if (outIndex == -2) {
                            mediaFormat = mediaCodec.getOutputFormat();
                            DLog.log(getClass().getSimpleName(), "outputBufferIndex - INFO_OUTPUT_FORMAT_CHANGED format : " + mediaFormat);
                        }
                        // Output is still drained when no input buffer was free; the frame itself
                        // is dropped and -1000 tells the caller.
                        if (index < 0) return -1000;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } else {
                // The whole buffer is kept in codecInfo so onSurfaceTextureAvailable can
                // reconfigure from it later.
                if (nal_unit_type == 7) {
                    codecInfo = buffer;
                    configureCodec(buffer);
                }
            }
        }
        return 0;
    }

    private void releaseTexture(SurfaceTexture texture) {
    }

    @Override
    public int flush() {
        DLog.log(TAG, "flush decoder : " + mediaCodec);
        // After a flush, input is held back again until the next IDR unit.
        if (outputSurface != null) {
            outputSurface.keyFrameSeen = false;
        }
        try {
            if (mediaCodec != null)   mediaCodec.flush();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return super.flush();
    }

    @Override
    public synchronized int init() {
        try {
            mime = defaultMime;
            mediaCodec = MediaCodec.createDecoderByType(mime);
            mediaFormat = MediaFormat.createVideoFormat(mime, videoConfig.getWidth(), videoConfig.getHeight());
            bufferInfo = new MediaCodec.BufferInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /*
     * 從SPS和PPS資料建立videoFormat
     */
    private synchronized void configureCodec(byte[] info) {
        Util.dump(info, 0, info.length);
        // get the SPS and PPS data
        List<byte[]> nalUnitList = splitNalUnits(info);
        // Fewer than two units leaves the codec unconfigured; the first unit is taken as SPS and
        // the second as PPS, each keeping its 4-byte start code.
        if (nalUnitList.size() >= 2) {
            spsData = nalUnitList.get(0);
            ppsData = nalUnitList.get(1);

            Util.dump(spsData, 0, spsData.length);
            Util.dump(ppsData, 0, ppsData.length);

            mediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(spsData));
            mediaFormat.setByteBuffer("csd-1", ByteBuffer.wrap(ppsData));

            try {
                DLog.log(TAG, "decoder.configure playView : " + playView + " isSurfaceTextureAvailable : "
                        + playView.isAvailable());
                // Without an available texture nothing is configured and ready stays false, so
                // later SPS buffers through decode, or onSurfaceTextureAvailable, try again.
                if (playView != null && playView.isAvailable()) {
                    outputSurface = new OutputSurface(playView.getSurfaceTexture());
                    mediaCodec.configure(mediaFormat, outputSurface, null, 0);
                    mediaCodec.start();

                    inputBuffers = mediaCodec.getInputBuffers();

                    outputSurface.ready = true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Timestamps restart at zero from the next frame decoded.
        baseTimeStamp = 0;
    }

    /**
     * Splits at every 00 00 00 01 start code; each unit runs from its start code to the next one
     * or to the end, and bytes before the first start code are dropped. Example: 12 bytes with
     * start codes at 0 and 6 give two 6-byte units, built back to front and inserted at index 0 so
     * stream order is kept. No start code yields an empty list.
     */
    private List<byte[]> splitNalUnits(byte[] bytes) {
        byte[] nalUnitSeparators = new byte[]{ (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x01
        };
        int nalUnitSize = bytes.length;
        List<Integer> positionList = new ArrayList<Integer>();
        int startIndex = 0, endIndex = nalUnitSize;
        do {
            Integer pos = indexOfStartCode(bytes, startIndex, nalUnitSize, nalUnitSeparators);
            if (pos >= 0) {
                positionList.add(pos);
                startIndex = pos + nalUnitSeparators.length;
            } else {
                break; // not found
            }
        } while (true);
        List<byte[]> nalUnits = new ArrayList<byte[]>();
        for (int i = positionList.size() - 1; i >= 0; --i) {
            Integer pos = positionList.get(i);
            int len = endIndex - pos;
            endIndex -= len;
            byte[] nalUnit = new byte[len];
            System.arraycopy(bytes, pos, nalUnit, 0, len);
            nalUnits.add(0, nalUnit);
        }
        return nalUnits;
    }

    /**
     * Knuth-Morris-Pratt search for pat in data[startIndex, endIndex); returns the index of the
     * first match, or -1 when there is none or either array is null. A pattern byte of 0x2a
     * matches any data byte.
     */
    private static int indexOfStartCode(byte[] data, int startIndex, int endIndex, byte[] pat) {
        if (data == null || pat == null) {
            return (-1);
        }
        int[] failure = buildFailureTable(pat);
        int shift = 0;
        for (int pos = startIndex; pos < endIndex; ++pos) {
            while (shift > 0 && pat[shift] != 0x2a && pat[shift] != data[pos]) {
                shift = failure[shift - 1];
            }
            if (pat[shift] == 0x2a || pat[shift] == data[pos]) {
                // Match one character in pattern
                shift = shift + 1;
            }
            if (shift == pat.length) {
                // pos is the last matched byte, so the match began pat.length - 1 bytes earlier.
                return (pos - pat.length + 1);
            }
        }
        return (-1);
    }

    /**
     * Construct the failure table.
     *
     * @param pat
     *            Pattern to generate table
     * @return failure table for input pattern
     */
    private static int[] buildFailureTable(byte[] pat) {
        // failure[i] is the length of the longest proper prefix of pat[0..i] that is also its
        // suffix; for 00 00 00 01 the table is 0, 1, 2, 0.
        int[] failure = new int[pat.length];
        int counter = 0;
        for (int i = 1; i < pat.length; ++i) {
            while (counter > 0 && pat[counter] != pat[i]) {
                counter = failure[counter - 1];
            }
            if (pat[counter] == pat[i]) {
                counter = counter + 1;
            }
            failure[i] = counter;
        }
        return (failure);
    }

    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        DLog.log(TAG, "onSurfaceTextureAvailable surface : " + surface + " _surface : " + surface);

        // Rebuilds the codec on the new texture from the last SPS buffer; if none has arrived yet,
        // the next one through decode configures it.
        if (codecInfo != null) {
            uninit();
            init();
            configureCodec(codecInfo);
        }
    }

    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        DLog.log(TAG, "onSurfaceTextureDestroyed surface : " + surface);
        if (outputSurface != null) DLog.log(TAG, "onSurfaceTextureDestroyed this.surface : " + outputSurface.texture);
        // Only the texture the codec renders to stops input; returning true lets the view release
        // the SurfaceTexture.
        if ((outputSurface != null) && (outputSurface.texture == surface))   outputSurface.ready = false;
        return true;
    }

    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i2) {
        DLog.log(TAG, "onSurfaceTextureSizeChanged");
    }

    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    public void setPlayView(TextureView playView) {
        super.setPlayView(playView);
        DLog.log(TAG, "setPlayView playView : " + playView);
        if (playView != null) {
            playView.setSurfaceTextureListener(this);
        }
    }

    @Override
    public synchronized int uninit() {
        if (mediaCodec != null) {
            try {
                // stop throws IllegalStateException if the codec was never started, for example
                // when no texture became available; catching it still lets release run.
                mediaCodec.stop();
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
            }
            mediaCodec.release();
            mediaCodec = null;
        }
        inputBuffers = null;
        bufferInfo = null;
        // Clearing both flags means the next SPS buffer reconfigures and the next IDR restarts
        // input.
        if (outputSurface != null) {
            outputSurface.ready = false;
            outputSurface.keyFrameSeen = false;
        }
        if (playView != null) {
            releaseTexture(playView.getSurfaceTexture());
        }
        return 0;
    }


}
