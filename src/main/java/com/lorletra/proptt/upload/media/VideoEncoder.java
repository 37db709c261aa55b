/*
 * Wraps an Android MediaCodec hardware encoder for H.264 or H.265. start configures a
 * constant-bitrate encoder from the given size, frame rate and key interval. encode then pushes
 * one raw NV12 frame in, swapped to NV21, and pulls at most one compressed buffer out, and stop
 * releases the codec. Callers get an instance from createEncoder, call start once, call encode per
 * frame and then call stop, and encode returns -1 whenever no codec is held. Input timestamps come
 * from wall-clock time since start, and output timestamps are rescaled to sampleRate ticks before
 * the bytes reach the EncodeBlock callback with a parameter-set flag.
 */
package com.lorletra.proptt.upload.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.lorletra.proptt.upload.data.QueueElement;
import com.lorletra.propttsdk.utils.DLog;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class VideoEncoder {
    private static final String TAG = "VideoEncoder";

    private MediaCodec encoder = null;
    private ByteBuffer[] inputBuffers = null;
    private ByteBuffer[] outputBuffers = null;
    /**
     * The same BufferInfo is filled by every dequeueOutputBuffer call and handed to the callback,
     * so its contents are overwritten on the next encode.
     */
    private MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private long startTime = 0;
    private String videoCodecType = MediaFormat.MIMETYPE_VIDEO_AVC;
    /**
     * Selects which NAL header layout encode reads when flagging parameter sets; start only ever
     * clears it, for any MIME type other than AVC.
     */
    private boolean isH264 = true;

    public static final String ENCODER_TYPE_H264 = MediaFormat.MIMETYPE_VIDEO_AVC;
    public static final String ENCODER_TYPE_H265 = MediaFormat.MIMETYPE_VIDEO_HEVC;

    private static VideoEncoder instance = null;

    private VideoEncoder() {}

    /**
     * Each call returns a new, unstarted encoder, so encode returns -1 until start has created a
     * codec.
     */
    public static VideoEncoder createEncoder() {
        return new VideoEncoder();
    }

    private int width = 1920;
    private int height = 1080;
    private float fps = 30.0f;
    /**
     * Clock rate for output timestamps: encode converts microseconds to ticks of this rate, so
     * 90000 gives 90 ticks per millisecond.
     */
    private int sampleRate = 90000;
    private int keyInterval;
    private int bitRate;

    boolean isRunning = false;
    private Object syncObject = new Object();

    public MediaCodec getCodec() {
        return encoder;
    }

    /**
     * Failures while creating, configuring or starting the codec are only printed, not thrown, so
     * the caller cannot tell from this method whether the codec started.
     */
    public void start(String encoderType, int width, int height, float fps, int sampleRate, int keyInterval, int bitRate) {
        try {
            videoCodecType = encoderType;
            if(!videoCodecType.equals(ENCODER_TYPE_H264)) {
                isH264 = false;
            }

            this.width = width;
            this.height = height;
            this.fps = fps;
            this.sampleRate = sampleRate;
            this.keyInterval = keyInterval;
            this.bitRate = bitRate;
            try {
                // startTime anchors the input timestamps that encode derives from the wall clock.
                startTime = System.currentTimeMillis();
                isRunning = true;
                encoder = MediaCodec.createEncoderByType(encoderType);

                MediaFormat format = MediaFormat.createVideoFormat(encoderType, width, height);
                format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
                // The frame rate is truncated to an integer, so 29.97 becomes 29.
                format.setInteger(MediaFormat.KEY_FRAME_RATE, (int) fps);
                // The encoder is told to expect semi-planar 4:2:0 input, meaning a full-size luma
                // plane followed by interleaved chroma pairs, the layout encode produces.
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
                // MediaFormat reads this interval in seconds, so 5 at 30 fps asks for a key frame
                // about every 150 frames.
                format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, keyInterval);
                format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
                format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);

                encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                encoder.start();
                // These arrays are indexed by the codec's buffer indices in encode and are
                // refetched when the codec reports a change.
                inputBuffers = encoder.getInputBuffers();
                outputBuffers = encoder.getOutputBuffers();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Clearing encoder makes later encode calls return -1. If stop or release throws, the
     * assignment is skipped and the reference is kept.
     */
    public void stop() {
        try {
            if (encoder != null) {
                encoder.stop();
                encoder.release();
            }
            encoder = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int getAvailableInputIdx() {
        int inputBufferIndex = -1;
        if (encoder != null) {
            // Waits up to 60000 microseconds for a free input slot. A negative result, from a
            // timeout or a missing codec, makes encode skip feeding and only poll output.
            inputBufferIndex = encoder.dequeueInputBuffer(60000);
        }
        return inputBufferIndex;
    }

    /**
     * Luma bytes are copied as-is and each U/V pair is swapped into V/U order; for 4x2 pixels
     * frameSize is 8 and bytes 8,9 and 10,11 swap. The chroma area must have an even length
     * because j+1 is read.
     */
    private byte[] convertNV12toNV21(final byte[] NV12, int width, int height) {
        byte[] NV21 = new byte[NV12.length];
        int frameSize = width * height;

        System.arraycopy(NV12, 0, NV21, 0, frameSize);

        // The swap starts at frameSize, so it exchanges neighbouring bytes only in the chroma.
        for (int j = frameSize; j < NV12.length; j += 2) {
            NV21[j] = NV12[j+1];
            NV21[j+1] = NV12[j];
        }

        return NV21;
    }

    /**
     * Copies the luma plane, then exchanges the two quarter-size chroma planes; for 4x4 pixels
     * numOfPixel is 16, so bytes 20-23 move to 16-19 and bytes 16-19 move to 20-23.
     */
    private byte[] converYV12toYV21(final byte[] YV12, int width, int height) {
        byte[] YV21 = new byte[YV12.length];

        int numOfPixel = width * height;
        System.arraycopy(YV12, 0, YV21, 0, numOfPixel);


        System.arraycopy(YV12, numOfPixel+(numOfPixel/4), YV21, numOfPixel, numOfPixel/4);

        System.arraycopy(YV12, numOfPixel, YV21, numOfPixel+(numOfPixel/4), numOfPixel/4);
        return YV21;
    }

    /**
     * Splits an Annex B stream into units that each begin with a 00 00 00 01 start code, in
     * original order. Bytes before the first code are dropped, and input with no code yields an
     * empty list. Cuts run from the last position backwards, each to the previous cut: codes at 0
     * and 12 in 20 bytes give bytes 12-19, then 0-11.
     */
    private List<byte[]> splitStartCode(byte[] buf) {
        List<byte[]> splitBufs = new ArrayList<byte[]>();
        byte[] startCode = new byte[] { 0x00, 0x00, 0x00, 0x01 };

        int bufSize = buf.length;
        int bufStartCodePos = indexOf(buf, 0, bufSize, startCode);
        List<Integer> startCodePositions = new ArrayList<Integer>();
        while (bufStartCodePos >= 0) {
            startCodePositions.add(bufStartCodePos);
            // Searching resumes past the whole matched code, so overlapping matches are not
            // reported.
            bufStartCodePos = indexOf(buf, bufStartCodePos + startCode.length, bufSize, startCode);
        }
        for (int i = startCodePositions.size() - 1; i >= 0; i--) {
            int pos = startCodePositions.get(i);
            int splitBufSize = bufSize - pos;
            byte[] splitBuf = new byte[splitBufSize];
            System.arraycopy(buf, pos, splitBuf, 0, splitBufSize);
            splitBufs.add(0, splitBuf);
            bufSize -= splitBufSize;
        }
        return splitBufs;
    }

    /**
     * Knuth-Morris-Pratt search over input[start, stop) that returns the first match index or -1,
     * where a '*' byte in the pattern matches any input byte. The pattern must be non-empty,
     * because k[0] is read once the loop runs.
     */
    private static int indexOf(byte[] input, int start, int stop, byte[] kmp) {
        if (input == null || kmp == null) {
            return -1;
        }

        final byte k[] = kmp;
        final int kLen = k.length;
        final int kmpNext[] = computeFailure(kmp);

        int q = 0;
        for (int i = start; i < stop; i++) {
            // On a mismatch the failure table shortens the partial match, so the input index never
            // moves backward.
            while (q > 0 && (k[q] != '*' && k[q] != input[i])) {
                q = kmpNext[q - 1];
            }

            if (k[q] == '*' || k[q] == input[i]) {
                q++;
            }

            if (q == kLen) {
                return i - kLen + 1;
            }
        }

        return -1;
    }

    /**
     * Builds the prefix table, where kmpNext[i] is the length of the longest proper prefix of
     * kmp[0..i] that is also its suffix; for 00 00 00 01 this gives 0,1,2,0. Wildcards get no
     * special treatment here.
     */
    private static int[] computeFailure(byte[] kmp) {
        int[] kmpNext = new int[kmp.length];

        int k = 0;
        for (int i = 1; i < kmpNext.length; i++) {
            while (k > 0 && kmp[k] != kmp[i]) {
                k = kmpNext[k - 1];
            }
            if (kmp[k] == kmp[i]) {
                k++;
            }
            kmpNext[i] = k;
        }

        return kmpNext;
    }

    QueueElement qOfFirstFrame = null;
    MediaCodec.BufferInfo infoOfFirstFrame = null;

    /**
     * Feeds at most one frame and drains at most one output buffer per call, and the output poll
     * does not wait, so output can trail input by several calls. Returns -1 only without a codec
     * and 0 otherwise, including after a caught exception.
     */
    public synchronized int encode(QueueElement element, EncodeBlock block) {
        try {
            if(encoder == null) { return -1; }

            int inputBufferIndex = getAvailableInputIdx();

            if (inputBufferIndex >= 0) {
                if(element.buffer != null) {
                    ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                    inputBuffer.clear();
                    inputBuffer.position(0);

                    // InputBuffer 의 format을 수동변환하여 넣기
                    int inputDataSize = element.buffer.length;
                    byte[] nv21Data = convertNV12toNV21(element.buffer, width, height);
                    inputBuffer.put(nv21Data, 0, inputDataSize);

                    // Presentation time in microseconds since start, so a frame 40 ms after start
                    // gets 40000.
                    long pts = (System.currentTimeMillis() - startTime) * 1000;
                    encoder.queueInputBuffer(inputBufferIndex, 0, inputDataSize, pts, 0);
                }
            }

            int outputBufferIndex = encoder.dequeueOutputBuffer(info, 0);
            if (outputBufferIndex >= 0) {
                ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
                byte[] name = new byte[info.size];
                outputBuffer.get(name, 0, info.size);

                // Rescales microseconds to sampleRate ticks: 40000 us is 0.04 s, and times 90000
                // that gives 3600.
                long pts = (long)((info.presentationTimeUs / 1000000.f) * sampleRate);

                outputBuffer.clear();
                outputBuffer.position(0);
                // The bytes were already copied into name, so the buffer goes back to the codec
                // before the callback runs.
                encoder.releaseOutputBuffer(outputBufferIndex, false);

                QueueElement encodedData = new QueueElement(name, info.size, 1, pts, 0);
                // Byte 4 is read as the NAL header right after a 4-byte start code, and data
                // becomes 1 only when the unit is an H.264 SPS (type 7) or an H.265 VPS (type 32).
                if(info.size >= 4) {
                    if(isH264) {
                        // H264
                        if( (name[4] & 0x1F) == 7 ) {
                            encodedData.data = (byte)0x01;
                        } else {
                            encodedData.data = (byte)0x00;
                        }
                    } else {
                        // H265
                        if( ((name[4]>>1) & 0x3F) == 32 ) {
                            encodedData.data = (byte)0x01;
                        } else {
                            encodedData.data = (byte)0x00;
                        }
                    }
                } else {
                    encodedData.data = (byte)0x00;
                }

                // The first argument is always 1 here, and info is the shared field, valid only
                // until the next encode.
                block.onEncoded(1, info, encodedData);
            } else if(outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // outputBuffersArray refresh .
                DLog.log(TAG, "encoder outputBufferIndex - INFO_OUTPUT_BUFFERS_CHANGED");
                outputBuffers = encoder.getOutputBuffers();
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Info Output Format Changed .
                DLog.log(TAG, "encoder outputBufferIndex - INFO_OUTPUT_FORMAT_CHANGED format : " + encoder.getOutputFormat());
                inputBuffers = encoder.getInputBuffers();
                outputBuffers = encoder.getOutputBuffers();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
}
