/*
 * Wraps an Android MediaCodec H.264 encoder that turns raw camera preview frames into encoded NAL
 * data. configureVideo tears the codec down and rebuilds it through uninit and init with the new
 * VideoConfig, and encode2 must only be called after that. Each encode2 call rewrites the frame's
 * chroma layout, queues at most one input, and drains at most one output buffer, which it writes
 * back into the same QueueElement before handing it to the callback. Timestamps are rebased to the
 * first frame seen since the last init or uninit. Methods that touch the codec are synchronized,
 * so they share the codec, buffer arrays and timestamp origin under one lock.
 */
package com.lorletra.propttsdk.media.codec.H264;

import android.graphics.ImageFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;

import com.lorletra.propttsdk.data.QueueElement;
import com.lorletra.propttsdk.media.codec.AudioConfig;
import com.lorletra.propttsdk.media.codec.CodecEncoder;
import com.lorletra.propttsdk.media.codec.EncodeCallback;
import com.lorletra.propttsdk.media.codec.VideoConfig;
import com.lorletra.propttsdk.utils.DLog;
import com.lorletra.propttsdk.utils.Util;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class H264Encoder extends CodecEncoder{
    /**
     * Passed to both createEncoderByType and createVideoFormat; it is static and not final, so any
     * change affects every instance.
     */
    public static String mimeType = "video/avc";
    private MediaCodec codec = null;
    /**
     * Fetched from the codec after start and indexed by the values returned from
     * dequeueInputBuffer and dequeueOutputBuffer; encode2 refreshes them when the codec reports
     * changed buffers or a changed format.
     */
    private ByteBuffer[] inputBuffers = null;
    private ByteBuffer[] outputBuffers = null;
    /**
     * Reused across encode2 calls; dequeueOutputBuffer fills in the size and presentationTimeUs
     * that become the output element's length and timestamp.
     */
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private final int invalidIndex;
    /**
     * Zero means no origin has been captured yet. If the first frame's own timestamp is 0, the
     * origin stays unset and the next frame's timestamp becomes the origin instead.
     */
    private long firstTimeStamp;
    
    public H264Encoder(){
        invalidIndex = -1;

        firstTimeStamp = 0;
    }
    
    // YV12 (Y, V, U) -> I420 (Y, U, V)
    private byte[] rearrangePlanes(byte[] src) {
        // dst has the same length as src, so any bytes past ySize * 3 / 2 stay zero.
        byte[] dst = new byte[src.length];
        // The input frame must match the configured width and height, since the plane offsets come
        // only from videoConfig.
        int ySize = videoConfig.getWidth() * videoConfig.getHeight();
        int uvStart = ySize;
        int quarterChroma = ySize / 4;
        int uStart = ySize + quarterChroma;
        // vStart equals ySize, where the first chroma plane starts in the YV12 source.
        int vStart = uStart - quarterChroma;
        System.arraycopy(src, 0, dst, 0, ySize);
        // Example for a 4x2 frame: ySize 8, quarterChroma 2, uStart 10, vStart 8. Source bytes
        // 10..11 go to 8..9 and source bytes 8..9 go to 10..11, which swaps the two quarter-size
        // planes.
        System.arraycopy(src, uStart, dst, uvStart, quarterChroma);
        System.arraycopy(src, vStart, dst, uStart, quarterChroma);
        return dst;
    }

    // swaps each interleaved chroma byte pair after the Y plane
    private byte[] swapChromaPairs(byte[] src) {
        // This is the total byte count of the frame, not the pixel count.
        int numPixels = src.length;
        byte[] dst = new byte[numPixels];
        int ySize = videoConfig.getWidth() * videoConfig.getHeight();
        int uvStart = ySize;

        System.arraycopy(src, 0, dst, 0, ySize);
        int idx = uvStart;
        // Swaps the bytes of each interleaved chroma pair, so V,U order becomes U,V and back.
        // Example: 10 20 30 40 after the Y plane becomes 20 10 40 30. The loop reads idx+1, so the
        // bytes after the Y plane must be an even count.
        while (idx < numPixels) {
            dst[idx  ] = src[idx+1];
            dst[idx+1] = src[idx  ];
            idx += 2;
        }

        return dst;
    }

    /**
     * Splits data at every 4-byte start code 00 00 00 01; each unit keeps its start code and runs
     * to the next start code or to the end of data. Bytes before the first start code are dropped,
     * and 3-byte start codes are not recognised.
     */
    private List splitNalUnits(byte[] data) {
        final byte[] pattern = {0x00, 0x00, 0x00, 0x01};
        int size = data.length;
        List startPositions = new ArrayList<>();
        int pos = indexOfPattern(data, 0, size, pattern);
        while (pos >= 0) {
            startPositions.add(pos);
            // The search resumes just after the 4 matched bytes, so overlapping matches are never
            // reported.
            pos = indexOfPattern(data, pos + pattern.length, size, pattern);
        }

        List nalUnits = new ArrayList<>();
        // Walks from the last start code to the first, so size always marks the end of the current
        // unit, and add(0, ...) restores stream order. Example: length 20 with codes at 0 and 12
        // gives units of 8 bytes (12..19), then 12 bytes (0..11).
        for (int i = startPositions.size() - 1; i >= 0; i--) {
            int nalSize = size-(int)startPositions.get(i);
            size-=nalSize;
            byte[] unit = new byte[nalSize];
            System.arraycopy(data, (int)startPositions.get(i), unit, 0, nalSize);
            nalUnits.add(0, unit);

        }
        return nalUnits;
    }

    @Override
    public synchronized int encode2(QueueElement q, EncodeCallback callback) {
        // -1 is returned only when there is no codec, because init was never run or it failed.
        if (codec == null)
            return -1;
        if (firstTimeStamp == 0) {
            firstTimeStamp = q.timeStamp;
        }
        // The element is changed in place, so the caller sees the rebased input timestamp even
        // when no output is produced.
        q.timeStamp -= firstTimeStamp;
        try{
            // This is a non-blocking dequeue. When no input buffer is free, the frame is dropped,
            // but pending output is still drained below.
            int iIndex = dequeueInputIndex();
            if (iIndex >= 0 && q.buffer != null) {
                ByteBuffer ibb = inputBuffers[iIndex];
                ibb.clear();
                ibb.position(0);
                
                int bufferLen = q.buffer.length;

                // This branch must agree with the colour format chosen in init: YV12 gets the
                // plane swap for YUV420Planar, and any other preview format gets the pair swap for
                // YUV420SemiPlanar.
                if (videoConfig.getPreviewFormat() == ImageFormat.YV12) {
                    byte[] converted = rearrangePlanes(q.buffer);
                    ibb.put(converted, 0, bufferLen);
                }
                else {
                    byte[] converted = swapChromaPairs(q.buffer);
                    ibb.put(converted, 0, bufferLen);
                }

                // The whole raw frame is queued with flags 0, so the input buffer must be at least
                // q.buffer.length bytes.
                codec.queueInputBuffer(iIndex, 0, bufferLen, q.timeStamp, 0);
            }
            
            // A zero timeout with no loop means at most one output per call. Output lags input,
            // and leftover outputs come out on later calls.
            int oIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
            if (oIndex >= 0 ) {
                ByteBuffer obb = outputBuffers[oIndex];
                int buflen = bufferInfo.size;
                // The bytes are copied into a new array so the codec buffer can be released at
                // once. With no surface attached, release uses render=false.
                byte[] output = new byte[buflen];
                obb.get(output, 0, buflen);
                long timeStamp = bufferInfo.presentationTimeUs;

                obb.clear();
                obb.position(0);
                codec.releaseOutputBuffer(oIndex, false);

                // The input element is reused to carry the output, and its timestamp is replaced
                // by the codec's presentationTimeUs.
                q.buffer = output;
                q.bufferLen = bufferInfo.size;
                q.timeStamp = timeStamp;

                // FrameType
                if(q.bufferLen >= 4  &&  (q.buffer[4] & 0x1F) == 7 ) {
                    q.data = 1;

                    List list = new ArrayList();
                    List splitArray = splitNalUnits(output);
                    int splitSize = splitArray.size();
                    // When the buffer holds more than two units, only the SPS (7) and PPS (8)
                    // units are kept, in stream order. Every other unit in the same buffer, such
                    // as a slice, is dropped. With two or fewer units the buffer passes through
                    // unchanged.
                    if (splitSize > 2) {
                        int length = 0;
                        for (int i = 0; i < splitSize; i++) {
                            byte[] element = (byte[]) splitArray.get(i);
                            if ((element[4] & 0x1F) == 7) {
                                Util.dump(element, 0, element.length);
                                list.add(element);
                                length = length + element.length;
                            } else if ((element[4] & 0x1F) == 8) {
                                Util.dump(element,0,element.length);
                                list.add(element);
                                length = length + element.length;
                            }
                        }
                        // The capacity equals the summed unit lengths, so array() on this heap
                        // buffer returns exactly the merged bytes.
                        ByteBuffer mergeEncodeBB = ByteBuffer.allocate(length);
                        mergeEncodeBB.position(0);
                        for (int i = 0; i < list.size(); i++) {
                            byte[] element = (byte[]) list.get(i);
                            mergeEncodeBB.put(element);
                        }
                        mergeEncodeBB.position(0);
                        byte[] mergeEncodedByte = mergeEncodeBB.array();
                        q.buffer = mergeEncodedByte;
                        q.bufferLen = length;
                    }
                }
                else
                    q.data = 0;
                // super.codec is the CodecEncoder field; the private MediaCodec field declared
                // here shadows it.
                callback.onEncoded(super.codec, q);
            }
            else if(oIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                DLog.log("H264NativeEncoder" ,  "encoder outputBufferIndex - INFO_OUTPUT_BUFFERS_CHANGED");
                // The old array is stale after this signal, so indexes from later dequeues must
                // use the new one.
                outputBuffers = codec.getOutputBuffers();
            }
            else if(oIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat format = codec.getOutputFormat();
                DLog.log("H264NativeEncoder" ,  "encoder outputBufferIndex - INFO_OUTPUT_FORMAT_CHANGED format : " + format);
                // Both arrays are re-read after a format change.
                inputBuffers = codec.getInputBuffers();
                outputBuffers = codec.getOutputBuffers();
            }

        }catch (Exception e){
            // Any exception is logged with its full stack trace and the method still returns 0, so
            // callers cannot tell this failure from success.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            DLog.log("H264NativeEncoder" ,  "encode  ************** sw : " + sw.toString());
        }
        
        return 0;
    }
    
    @Override
    public int configureAudio(AudioConfig audioConfig) {
        return 0;
    }

    @Override
    public int configureVideo(VideoConfig videoConfig) {
        // This is a full restart: the old codec is stopped and released, and the timestamp origin
        // is reset before the new config is applied. It returns 0 whatever init does.
        uninit();
        this.videoConfig = videoConfig;
        init();
        
        return 0;
    }

    public synchronized int init() {
        
        DLog.log("H264NativeEncoder" ,  "H264NativeEncoder init videoConfig : " + videoConfig + " videoConfig.getPreviewFormat() : " + videoConfig.getPreviewFormat());

        firstTimeStamp = 0;
        try {
            // If creation throws IOException after uninit, codec stays null and encode2 returns
            // -1.
            codec = MediaCodec.createEncoderByType(H264Encoder.mimeType);
            MediaFormat format = MediaFormat.createVideoFormat(H264Encoder.mimeType, videoConfig.getWidth(), videoConfig.getHeight());
            
            DLog.log("H264NativeEncoder" ,  "H264NativeEncoder init ************** getWidth : " + videoConfig.getWidth() + ", getHeight : " + videoConfig.getHeight());
            
            // The bit rate is getBps() * 1024, multiplied by a further 8 only when enabled and on
            // SDK 28 or later. Example: getBps 512 gives 524288 or 4194304.
            if(!videoConfig.isEnabled())
                format.setInteger(MediaFormat.KEY_BIT_RATE, videoConfig.getBps() * 1024);
            else {
                if(Build.VERSION.SDK_INT >= 28)
                    format.setInteger(MediaFormat.KEY_BIT_RATE, videoConfig.getBps() * 8 * 1024);
                else
                    format.setInteger(MediaFormat.KEY_BIT_RATE, videoConfig.getBps() * 1024);
            }

            // A non-positive fps is clamped to 1.
            format.setInteger(MediaFormat.KEY_FRAME_RATE, videoConfig.getFps() > 0 ? videoConfig.getFps() : 1);
            // MediaCodec reads KEY_I_FRAME_INTERVAL in seconds.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, videoConfig.getKeyFrameRate());
            format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);

            format.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline);
            
            // This choice must match the byte rearrangement that encode2 applies for the same
            // preview format.
            if (videoConfig.getPreviewFormat() == ImageFormat.YV12) {
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
            }else {
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            }
            try {
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            }
            catch(Exception e) {
                e.printStackTrace();
                // retry without the profile setting
                format = MediaFormat.createVideoFormat(H264Encoder.mimeType, videoConfig.getWidth(), videoConfig.getHeight());
                
                if(!videoConfig.isEnabled())
                    format.setInteger(MediaFormat.KEY_BIT_RATE, videoConfig.getBps() * 1024);
                else {
                    if(Build.VERSION.SDK_INT >= 28)
                        format.setInteger(MediaFormat.KEY_BIT_RATE, videoConfig.getBps() * 8 * 1024);
                    else
                        format.setInteger(MediaFormat.KEY_BIT_RATE, videoConfig.getBps() * 1024);
                }

                format.setInteger(MediaFormat.KEY_FRAME_RATE, videoConfig.getFps() > 0 ? videoConfig.getFps() : 1);
                format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, videoConfig.getKeyFrameRate());
                format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
                
                if (videoConfig.getPreviewFormat() == ImageFormat.YV12) {
                    format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
                }else {
                    format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
                }

                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            }
            // start must come before fetching the buffer arrays, which are only valid on a started
            // codec.
            codec.start();
            inputBuffers = codec.getInputBuffers();
            outputBuffers = codec.getOutputBuffers();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            if(codec != null)
                codec.release();
            codec = null;
        }
        
        return 0;
    }

    @Override
    public synchronized int uninit() {
        if (codec != null) {
            try{
                codec.stop();
                codec.release();
                codec = null;
            }catch(Exception e) {
                e.printStackTrace();
            }
        }
        // Resetting the origin lets the next session rebase from its own first frame.
        firstTimeStamp = 0;
        return 0;
    }

    private int dequeueInputIndex()
    {
        // -1 is returned both without a codec and when the zero-timeout dequeue finds no free
        // buffer.
        int index = -1;
        if(codec != null)
            index = codec.dequeueInputBuffer(0);
        return index;
    }


    /**
     * A Knuth-Morris-Pratt search over val[pos, max) that returns the start index of the first
     * match, or -1. A pattern byte equal to 42 matches any input byte here, though
     * buildFailureTable compares it literally; the start-code pattern contains no 42. Example:
     * data 00 00 00 00 01 mismatches at i=3, falls back to j=2, then matches, returning 4 - 4 + 1
     * = 1.
     */
    private static int indexOfPattern(byte val[],int pos, int max,byte[] pattern){
        if(val==null ||pattern==null){
            return -1;
        }

        // The table is rebuilt on every call.
        int[] failure = buildFailureTable(pattern);
        int j = 0;
        for(int i=pos;i<max;i++){
            while(j > 0 && (pattern[j] != 42 && pattern[j] != val[i])) {
                j = failure[j-1];
            }
            if (pattern[j] == 42 || pattern[j] == val[i]) { j++; }
            if (j == pattern.length) {
                return i - pattern.length + 1;
            }
        }

        return -1;
    }

    /**
     * table[i] is the length of the longest proper prefix of pattern[0..i] that is also its
     * suffix. For 00 00 00 01 this gives [0, 1, 2, 0].
     */
    private static int[] buildFailureTable(byte pattern[]) {
        int[] table = new int[pattern.length];
        for(int i=1,j=0;i<pattern.length;i++) {
            while(j>0 && (pattern[j] != pattern[i])) {
                j = table[j-1];
            }
            if(pattern[j] == pattern[i]) { j++; }
            table[i] = j;
        }
        return table;
    }
}
