/*
 * Wraps an Android MediaCodec H.265 encoder. configureVideo stores a VideoConfig and rebuilds the
 * codec through uninit and init, and encode2 then takes one raw camera frame per call. encode2
 * rebases the frame's timestamp on the first frame and reorders its chroma bytes to suit the
 * chosen color format. It queues the frame if an input buffer is free and drains at most one
 * output buffer. Output that begins with a VPS is split at 4-byte start codes so the parameter
 * sets go out once as their own frame, ahead of the IDR slice. The codec, the cached buffer arrays
 * and the timestamp base are shared state guarded by the object's lock.
 */
package com.lorletra.propttsdk.media.codec.H265;

import android.graphics.ImageFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.lorletra.propttsdk.data.QueueElement;
import com.lorletra.propttsdk.media.codec.AudioConfig;
import com.lorletra.propttsdk.media.codec.CodecEncoder;
import com.lorletra.propttsdk.media.codec.EncodeCallback;
import com.lorletra.propttsdk.media.codec.VideoConfig;
import com.lorletra.propttsdk.utils.DLog;
import com.lorletra.propttsdk.utils.Util;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class H265NativeEncoder extends CodecEncoder {

    /**
     * Shared by every instance and not final, so assigning it changes the MIME type any later init
     * requests.
     */
    public static String mimeType = "video/hevc";
    /**
     * Null until init succeeds, and again after uninit or a failed init; encode2 returns -1 while
     * it is null.
     */
    private MediaCodec mediaCodec = null;
    /**
     * Cached from the codec after start, and refreshed in encode2 when the codec reports changed
     * buffers or a changed format.
     */
    private ByteBuffer[] inputBuffers = null;
    private ByteBuffer[] outputBuffers = null;
    private final int noIndex = -1;
    /**
     * Reused by every encode2 call; dequeueOutputBuffer fills it with the size and presentation
     * time of the drained buffer.
     */
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    /**
     * Zero means no base yet: the first frame encode2 sees sets it, and uninit and init reset it.
     */
    private long baseTimeStamp = 0;
    /**
     * Set once the first VPS-led output has been handled. Neither uninit nor init clears it, so
     * later VPS-led outputs deliver only their IDR slice.
     */
    private boolean configSent = false;

    public H265NativeEncoder() {
    }

    /**
     * Requires videoConfig to be set, which configureVideo does first. Returns 0 even when setup
     * fails; a failure leaves mediaCodec null, which makes encode2 return -1.
     */
    public synchronized int init() {

        DLog.log("H265NativeEncoder", "H264NativeEncoder init videoConfig : " + videoConfig + " videoConfig.getPreviewFormat() : " + videoConfig.getPreviewFormat());

        baseTimeStamp = 0;

        try {
            mediaCodec = MediaCodec.createEncoderByType(mimeType);

            MediaFormat mediaFormat = MediaFormat.createVideoFormat(mimeType, videoConfig.getWidth(), videoConfig.getHeight());
            // Bit rate is getBps() times 8192, so a getBps() of 256 gives 2,097,152 bits per
            // second.
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, videoConfig.getBps() * 1024 * 8);
            // A frame rate of 0 or less is replaced by 1, so the format always carries a positive
            // value.
            mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, videoConfig.getFps() > 0 ? videoConfig.getFps() : 1);
            mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, videoConfig.getKeyFrameRate());
            mediaFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
            mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, 90 * 1000);
            mediaFormat.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.HEVCProfileMain);

            // YV12 previews are declared as planar YUV 4:2:0 and every other preview format as
            // semi-planar; encode2 picks its chroma reordering by the same test.
            if (videoConfig.getPreviewFormat() == ImageFormat.YV12) {
                mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
            } else {
                mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            }

            // A configure failure is only logged here. start on an unconfigured codec then throws
            // IllegalStateException, which the outer handler turns into a released, null codec.
            try {
                mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            } catch (Exception e) {
                e.printStackTrace();
            }

            mediaCodec.start();

            //初始化输入输出
            inputBuffers = mediaCodec.getInputBuffers();
            outputBuffers = mediaCodec.getOutputBuffers();

        } catch (IOException e) {
            // When createEncoderByType throws, mediaCodec keeps its previous value, which is null
            // after uninit.
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            if (mediaCodec != null) {
                mediaCodec.release();
            }
            mediaCodec = null;
        }

        return 0;
    }

    @Override
    public synchronized int uninit() {

        // Does nothing when no codec exists, so configureVideo can call it before any init.
        if (mediaCodec != null) {
            try {
                mediaCodec.stop();
                mediaCodec.release();
                mediaCodec = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        baseTimeStamp = 0;

        return 0;
    }

    @Override
    public int configureAudio(AudioConfig audioConfig) {
        return 0;
    }

    @Override
    public int configureVideo(VideoConfig videoConfig) {
        // Tears down any running codec and builds a new one from the new settings. encode2 calls
        // that land between uninit and init return -1, because mediaCodec is null then.
        uninit();
        this.videoConfig = videoConfig;
        DLog.log("H265NativeEncoder", "configureVideo videoConfig : " + this.videoConfig);
        init();
        return 0;
    }

    @Override
    public int encode2(QueueElement frame, EncodeCallback encodeCallback) {

        final int index;

        synchronized (this) {
            if (mediaCodec == null) {
                return -1;
            }

            // Timestamps become offsets from the first frame: stamps of 5000 and then 5033 become
            // 0 and 33. A first frame stamped 0 leaves the base unset, so the next frame sets it.
            if (baseTimeStamp == 0) {
                baseTimeStamp = frame.timeStamp;
            }
            frame.timeStamp -= baseTimeStamp;

            try {

                // dequeueInputIndex polls without waiting, so the frame is skipped when the codec
                // has no free input buffer.
                if ((index = dequeueInputIndex()) >= 0) {
                    if (frame.buffer != null) {
                        ByteBuffer indexBuffer = inputBuffers[index];
                        indexBuffer.clear();
                        indexBuffer.position(0);

                        byte[] src = frame.buffer;
                        // The byte count queued is the raw frame length; both conversions return
                        // arrays of that same length.
                        int length = src.length;
                        byte[] converted;
                        if (videoConfig.getPreviewFormat() == ImageFormat.YV12) {
                            converted = yuvPlanarToSemi(src);
                        } else {
                            converted = swapUvPairs(src);
                        }
                        indexBuffer.put(converted, 0, length);
                        // With flags 0 no end-of-stream is signalled, and the rebased timestamp
                        // becomes the presentation time.
                        mediaCodec.queueInputBuffer(index, 0, length, frame.timeStamp, 0);
                    }
                }

                // Polls without waiting, so each call drains at most one output buffer and output
                // can trail input by several calls.
                int outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);

                if (outputBufferIndex >= 0) {
                    //每次取出都要清空buffer
                    ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
                    // Copies the encoded bytes out before releaseOutputBuffer hands the buffer
                    // back to the codec for reuse.
                    byte[] outData = new byte[bufferInfo.size];
                    outputBuffer.get(outData, 0, outData.length);
                    long timeUs = bufferInfo.presentationTimeUs;
                    outputBuffer.clear();
                    outputBuffer.position(0);
                    mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
                    // From here on the frame carries the encoded data and the codec's presentation
                    // time instead of the raw input.
                    frame.buffer = outData;
                    frame.bufferLen = bufferInfo.size;
                    frame.timeStamp = timeUs;

                    DLog.log("H265NativeEncoder", "H265NativeEncoder encode info.siz : " + bufferInfo.size);

                    if (bufferInfo.size >= 4) {

                        // Byte 4 is the first NAL header byte after a 4-byte start code, and bits
                        // 1 to 6 hold the H.265 NAL unit type. A header byte of 0x40 gives (0x40
                        // >> 1) & 0x3f = 32, a VPS.
                        int nalType = (outData[4] >> 1) & 0x3f;
                        DLog.log("H265NativeEncoder", "H265NativeEncoder encode nalType : " + nalType);

                        if (nalType == 32) {
                            // data is 1 on output that carries parameter sets and 0 on every other
                            // delivered frame.
                            frame.data = (byte) 1;
                            List<byte[]> codecInfo = new ArrayList<byte[]>();
                            int codecInfoBufLen = 0;
                            List<byte[]> codecInfoList = splitNalUnits(outData);
                            int codecInfoCount = codecInfoList.size();
                            Util.dump(outData, 0, bufferInfo.size);

                            DLog.log("H265NativeEncoder", "codecInfoCount : " + codecInfoCount);
                            byte[] iPPS = null;
                            // With fewer than three units the whole output goes out unsplit with
                            // data 1, and configSent still becomes true.
                            if (codecInfoCount >= 3) {
                                for (int i = 0; i < codecInfoCount; i++) {
                                    byte[] subCodecInfo = codecInfoList.get(i);
                                    // Each unit keeps its start code, so its header byte is again
                                    // at index 4. Types 32, 33 and 34 are VPS, SPS and PPS, and 19
                                    // and 20 are IDR slices.
                                    int subNalType = (subCodecInfo[4] >> 1) & 0x3f;
                                    DLog.log("H265NativeEncoder", "codecInfo nType : " + subNalType);
                                    DLog.log("H265NativeEncoder", "codecInfo data.length : " + subCodecInfo.length);
                                    if (subNalType == 32) {
                                        Util.dump(subCodecInfo, 0, subCodecInfo.length);
                                        codecInfo.add(subCodecInfo);
                                        codecInfoBufLen += subCodecInfo.length;
                                    } else if (subNalType == 33) {
                                        Util.dump(subCodecInfo, 0, subCodecInfo.length);
                                        codecInfo.add(subCodecInfo);
                                        codecInfoBufLen += subCodecInfo.length;
                                    } else if (subNalType == 34) {
                                        Util.dump(subCodecInfo, 0, subCodecInfo.length);
                                        codecInfo.add(subCodecInfo);
                                        codecInfoBufLen += subCodecInfo.length;
                                    } else if (subNalType == 19 || subNalType == 20) {
                                        iPPS = subCodecInfo;
                                    }
                                }

                                // The parameter sets are joined in stream order, each with its
                                // start code, into one buffer of codecInfoBufLen bytes.
                                ByteBuffer codecInfoAllBuffer = ByteBuffer.allocate(codecInfoBufLen);
                                codecInfoAllBuffer.position(0);

                                for (int i = 0; i < codecInfo.size(); ++i) {
                                    byte[] buf = codecInfo.get(i);
                                    codecInfoAllBuffer.put(buf);
                                }
                                codecInfoAllBuffer.position(0);
                                frame.buffer = codecInfoAllBuffer.array();
                                frame.bufferLen = codecInfoBufLen;

                                Util.dump(frame.buffer, 0, codecInfoBufLen);

                                // Once the parameter sets were sent, only the slice goes out
                                if (configSent) {
                                    // Delivers only the IDR slice and returns before the shared
                                    // callback below, so the parameter sets are not sent again.
                                    // Without an IDR slice, nothing is delivered for this output.
                                    if (iPPS != null) {
                                        frame.data = (byte) 0;
                                        frame.buffer = iPPS;
                                        frame.bufferLen = iPPS.length;
                                        encodeCallback.onEncoded(codec, frame);
                                    }
                                    return 0;
                                }
                            }
                            // On the first VPS-led output with an IDR slice, the parameter sets go
                            // out first as their own frame. The same frame object is then refilled
                            // with the slice and sent again below, so the callback must finish
                            // with the buffer before it returns.
                            configSent = true;
                            if (iPPS != null) {
                                encodeCallback.onEncoded(codec, frame);
                                frame.data = (byte) 0;
                                frame.buffer = iPPS;
                                frame.bufferLen = iPPS.length;
                            }
                        } else {
                            frame.data = (byte) 0;
                        }
                    } else {
                        frame.data = (byte) 0;
                    }

                    encodeCallback.onEncoded(codec, frame);
                } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    DLog.log("H265NativeEncoder", "encoder outputBufferIndex - INFO_OUTPUT_BUFFERS_CHANGED");
                    outputBuffers = mediaCodec.getOutputBuffers();
                } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat format = mediaCodec.getOutputFormat();
                    DLog.log("H265NativeEncoder", "encoder outputBufferIndex - INFO_OUTPUT_FORMAT_CHANGED format : " + format);
                    inputBuffers = mediaCodec.getInputBuffers();
                    outputBuffers = mediaCodec.getOutputBuffers();
                }
            } catch (Exception e) {
            }
        }

        // Returns -1 only when no codec exists; a skipped input or an empty drain also returns 0.
        return 0;
    }

    /**
     * A timeout of 0 polls for a free input buffer without waiting.
     */
    private int dequeueInputIndex() {
        // Returns -1 without a codec, the same value encode2 treats as no free input buffer.
        if (mediaCodec != null) {
            return mediaCodec.dequeueInputBuffer(0);
        }
        return -1;
    }

    // Swaps the two chroma planes of a planar frame
    private byte[] yuvPlanarToSemi(byte[] myNv12) {
        // The output array has the input's length, so any bytes past Y and the two chroma planes
        // stay zero.
        byte[] yuv = new byte[myNv12.length];

        int y_stride = videoConfig.getWidth() * videoConfig.getHeight();
        int v_stride = 0;
        int u_stride = 0;
        u_stride = y_stride / 4;
        v_stride = u_stride;
        System.arraycopy(myNv12, 0, yuv, 0, y_stride);

        // For 640x480, Y is 307,200 bytes and each chroma plane is 76,800. Bytes 384,000 to
        // 460,799 move to 307,200, and bytes 307,200 to 383,999 move to 384,000.
        System.arraycopy(myNv12, y_stride + u_stride, yuv, y_stride, u_stride);
        System.arraycopy(myNv12, y_stride, yuv, y_stride + v_stride, v_stride);
        return yuv;
    }

    /**
     * Copies Y unchanged and swaps each adjacent pair of chroma bytes, turning UVUV into VUVU. The
     * chroma size comes from the array length: a 460,800-byte 640x480 frame gives a uvSize of
     * 153,600, so 76,800 pairs are swapped.
     */
    private byte[] swapUvPairs(byte[] i420Planar) {
        int ySize = videoConfig.getWidth() * videoConfig.getHeight();
        int uvSize = i420Planar.length - ySize;
        byte[] nv21 = new byte[i420Planar.length];

        System.arraycopy(i420Planar, 0, nv21, 0, ySize);
        for (int uvPos = ySize; uvPos < uvSize + ySize; uvPos += 2) {
            nv21[uvPos] = i420Planar[uvPos + 1];
            nv21[uvPos + 1] = i420Planar[uvPos];
        }
        return nv21;
    }

    /**
     * Finds every 00 00 00 01 start code, then walks the positions from last to first so each unit
     * runs from its start code up to the next one. Start codes at 0, 27 and 35 in 60 bytes give
     * units of 27, 8 and 25 bytes. Bytes before the first start code are dropped, and 3-byte start
     * codes are not split on.
     */
    private List<byte[]> splitNalUnits(byte[] originData) {

        byte[] pat = {0x00, 0x00, 0x00, 0x01};
        int length = originData.length;
        List<Integer> posList = new ArrayList();
        int pos = indexOfPattern(originData, 0, length, pat);
        while (pos >= 0) {
            posList.add(pos);
            // Searching resumes past the matched code, so overlapping matches are not reported.
            pos += 4;
            pos = indexOfPattern(originData, pos, length, pat);
        }
        List<byte[]> spList = new ArrayList();

        for (int i = posList.size() - 1; i >= 0; --i) {
            Integer p = posList.get(i);
            int len = length - p;
            byte[] data = new byte[len];
            System.arraycopy(originData, p, data, 0, len);
            spList.add(0, data);
            length -= len;
        }
        return spList;
    }

    /**
     * Returns the index of the first occurrence of {@code pattern} in
     * {@code data} between {@code startIndex} (inclusive) and
     * {@code endIndex} (exclusive). If no such occurrence is found, {@code
     * -1} is returned.
     */
    private static int indexOfPattern(byte[] data, int startIndex, int endIndex, byte[] pattern) {
        if ((data == null) || (pattern == null)) {
            return -1;
        }

        // Knuth-Morris-Pratt search: on a mismatch, j falls back through the failure table instead
        // of rescanning data, and a pattern byte of 0x2A matches any data byte. The table is
        // rebuilt on each call.
        final int[] failure = buildFailureTable(pattern);

        int j = 0;

        for (int i = startIndex; i < endIndex; i++) {
            while (j > 0 && (pattern[j] != 0x2A && pattern[j] != data[i])) {
                j = failure[j - 1];
            }

            if (pattern[j] == 0x2A || pattern[j] == data[i]) {
                j++;
            }

            // i is the last matched byte, so the match began pattern.length minus 1 bytes earlier;
            // a 00 00 00 01 ending at i = 30 returns 27.
            if (j == pattern.length) {
                return i - pattern.length + 1;
            }
        }

        return -1;
    }

    /**
     * table[i] is the length of the longest proper prefix of pattern that also ends at i. For 00
     * 00 00 01 it is 0, 1, 2, 0, because the final 01 breaks every run of zeros. The 0x2A wildcard
     * is not considered here.
     */
    private static int[] buildFailureTable(final byte[] pattern) {
        final int[] table = new int[pattern.length];

        int i = 1;
        int j = 0;

        while (i < pattern.length) {
            while ((j > 0) && (pattern[j] != pattern[i])) {
                j = table[j - 1];
            }

            if (pattern[j] == pattern[i]) {
                j++;
            }

            table[i] = j;
            i++;
        }

        return table;
    }
}
