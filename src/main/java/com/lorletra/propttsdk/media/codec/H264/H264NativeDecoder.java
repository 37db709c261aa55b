/*
 * Decodes H.264 Annex B data from queue elements with the platform MediaCodec and renders the
 * frames onto the play view's SurfaceTexture. init() creates the codec and a format sized from
 * videoConfig. decode() ignores frames until an SPS-led buffer arrives, which it stores in
 * codecInfo and hands to initializeDecoder() to set csd-0/csd-1 and start the codec on the view's
 * texture. After that, frames are dropped until an IDR slice appears, then each is queued with at
 * most one output rendered per call. The texture listener callbacks and flush() reset the flags in
 * SurfaceInfo, so decoding restarts from the next SPS or IDR as needed.
 */
package com.lorletra.propttsdk.media.codec.H264;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;
import android.view.TextureView;

import com.lorletra.propttsdk.data.QueueElement;
import com.lorletra.propttsdk.media.codec.AudioConfig;
import com.lorletra.propttsdk.media.codec.DecodeBlock;
import com.lorletra.propttsdk.media.codec.MCDecoder;
import com.lorletra.propttsdk.media.codec.VideoConfig;
import com.lorletra.propttsdk.utils.DLog;
import com.lorletra.propttsdk.utils.Util;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class H264NativeDecoder extends MCDecoder implements TextureView.SurfaceTextureListener
{
    private static String DECODER_TYPE_H264 = MediaFormat.MIMETYPE_VIDEO_AVC;

    private String videoType = "";

    private MediaCodec decoder = null;
    /**
     * Reused by every dequeueOutputBuffer call; null after uninit().
     */
    private MediaCodec.BufferInfo info = null;
    /**
     * Fetched only after start(); indexed by the slot that dequeueInputBuffer returns.
     */
    private ByteBuffer[] inputBuffers = null;
    /**
     * Created in init() with the configured width and height, receives the parameter sets here,
     * and is replaced by the codec's output format on INFO_OUTPUT_FORMAT_CHANGED.
     */
    private MediaFormat format = null;

    private H264NativeDecoder.SurfaceInfo surface;

    private byte[] sps = null;
    private byte[] pps = null;
    /**
     * Base subtracted from every scaled timestamp; 0 means no base has been taken yet.
     */
    private long firstTimeStamp = 0L;

    public H264NativeDecoder()
    {
    }

    /**
     * Precondition: format must already exist from init(). When fewer than two start-code pieces
     * are found, nothing is configured, but the timestamp base is still reset.
     */
    private synchronized void initializeDecoder(byte[] codecInfo)
    {
        Util.dump(codecInfo, 0, codecInfo.length);
        List<byte[]> spsPPS = splitStartCode(codecInfo);
        // SPS PPS 나누기
        if (spsPPS.size() >= 2)
        {
            sps = spsPPS.get(0);
            pps = spsPPS.get(1);
            Util.dump(sps, 0, sps.length);
            Util.dump(pps, 0, pps.length);
            // Each piece still carries its leading 00 00 00 01 start code.
            format.setByteBuffer("csd-0", ByteBuffer.wrap(sps));
            format.setByteBuffer("csd-1", ByteBuffer.wrap(pps));

            try
            {
                DLog.log(TAG, "decoder.configure" +
                        " playView : " + playView +
                        " isSurfaceTextureAvailable : " + (playView != null && playView.isAvailable()));
                // Without an available texture the codec stays unconfigured and isSpsPPSDecoded
                // stays unset, so a later SPS buffer or onSurfaceTextureAvailable retries the
                // setup.
                if (playView != null && playView.isAvailable())
                {
                    surface = new SurfaceInfo(playView.getSurfaceTexture());
                    decoder.configure(format, surface, null, 0);
                    decoder.start();
                    inputBuffers = decoder.getInputBuffers();

                    // Set only after start() succeeds; decode() uses this flag to choose between
                    // feeding frames and looking for an SPS.
                    surface.isSpsPPSDecoded = true;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        // Restarts the presentation timeline from the next decoded frame.
        firstTimeStamp = 0L;
    }

    @Override
    public synchronized int decode(final int mSourceId, final QueueElement qe, final DecodeBlock decodeBlock)
    {
        byte[] encodedBuffer = qe.buffer;
        int encodedLen = qe.bufferLen;
        long timestamp = qe.timeStamp;

        // The timestamp is divided by 90 and made relative to the first frame. For example, 900000
        // then 909000 become 10000 and 10100, which gives 0 and 100. If the first scaled value is
        // 0, the base stays unset and the next non-zero value becomes the base.
        timestamp /= 90;
        if (firstTimeStamp == 0)
            firstTimeStamp = timestamp;
        timestamp -= firstTimeStamp;
        if (decoder != null && encodedBuffer != null && encodedLen >= 4)
        {
            // Only four byte start codes are accepted; a three byte start code is rejected with
            // -1. A buffer of exactly four bytes has no NAL header and is treated as type 0.
            if (encodedBuffer[0] == 0 && encodedBuffer[1] == 0 && encodedBuffer[2] == 0 && encodedBuffer[3] == 1)
            {
                // The NAL type is the low five bits of the byte after the start code. For example,
                // 0x67 gives 7 (SPS) and 0x65 gives 5 (IDR slice).
                int source = encodedLen > 4 ? encodedBuffer[4] & 0x1F : 0;
                if (surface != null && surface.isSpsPPSDecoded)
                {
                    // Frames before the first IDR slice are dropped, because they reference
                    // pictures the codec has not seen.
                    if (!surface.isFirstIFrame && source == 5)
                    {
                        surface.isFirstIFrame = true;
                    }

                    if (surface.isFirstIFrame)
                    {
                        try
                        {
                            // Waits up to 1000 microseconds for a free input slot. The frame is
                            // not retried if none frees up.
                            int inputBufferIndex = decoder.dequeueInputBuffer(1000);
                            if (inputBufferIndex >= 0)
                            {
                                // Copies the whole array into the slot. Only the first encodedLen
                                // bytes are submitted, starting at offset 0.
                                inputBuffers[inputBufferIndex].put(encodedBuffer);
                                // Resets position to 0 before the slot is handed back to the
                                // codec.
                                inputBuffers[inputBufferIndex].clear();
                                inputBuffers[inputBufferIndex].position(0);
                                decoder.queueInputBuffer(inputBufferIndex, 0, encodedLen, timestamp, 0);
                            }

                            // Polls without waiting and drains at most one output per call, so
                            // rendered output can trail the input by several frames.
                            int outputBufferIndex = decoder.dequeueOutputBuffer(info, 0);
                            if (outputBufferIndex >= 0)
                            {
                                // Passing true renders the frame onto the configured surface
                                // instead of returning the pixels.
                                decoder.releaseOutputBuffer(outputBufferIndex, true);
                            }
                            else
                            {
                                if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
                                {
                                    DLog.log(this.getClass().getSimpleName(), "outputBufferIndex - INFO_OUTPUT_BUFFERS_CHANGED");
                                }
                                else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
                                {
                                    format = decoder.getOutputFormat();
                                    DLog.log(this.getClass().getSimpleName(), "outputBufferIndex - INFO_OUTPUT_FORMAT_CHANGED format : " + format);
                                }
                            }

                            // Reports a frame that was dropped for lack of an input slot. The
                            // output poll above has still run.
                            if(inputBufferIndex < 0)
                                return -1000;
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
                else if (source == 7)
                {
                    // Kept so onSurfaceTextureAvailable can rebuild the decoder from the same
                    // parameter sets.
                    codecInfo = encodedBuffer;
                    initializeDecoder(encodedBuffer);
                }
            }
            else
            {
                DLog.log(TAG, "H264NativeDecoder decode no startCode");
                return -1;
            }
        }
        return 0;
    }

    @Override
    public synchronized int init()
    {
    	// Only creates the codec and format; configure and start wait for the parameter sets in
    	// initializeDecoder().
    	try
        {
            videoType = DECODER_TYPE_H264;
    		decoder = MediaCodec.createDecoderByType(videoType);
    		format = MediaFormat.createVideoFormat(videoType, videoConfig.getWidth(), videoConfig.getHeight());
            info = new MediaCodec.BufferInfo();
    	}
        catch (Exception e)
        {
    		e.printStackTrace();
    	}
        return 0;
    }

    @Override
    public int configureVideo(VideoConfig videoConfig)
    {
        // Recreating the codec also clears the surface flags, so decoding resumes only after the
        // next SPS buffer or texture callback.
        uninit();
        this.videoConfig = videoConfig;
        init();
        return 0;
    }

    @Override
    public int configureAudio(AudioConfig _audioConfig)
    {
        return 0;
    }

    @Override
    public synchronized int uninit()
    {
        if (decoder != null)
        {
            try
            {
                // stop() throws when the codec was never configured or started; catching it lets
                // release() still run.
                decoder.stop();
            }
            catch (IllegalStateException e) { e.printStackTrace(); }
            decoder.release();
            decoder = null;
        }

        inputBuffers = null;
        info = null;

        if (surface != null)
            surface.isFirstIFrame = surface.isSpsPPSDecoded = false;

        if(playView != null)
            clearSurface(playView.getSurfaceTexture());

        return 0;
    }

    @Override
    public byte[] getCodecInformation()
    {
        return null;
    }

    @Override
    public int flush()
    {
        DLog.log(TAG, "flush decoder : " + decoder);

        // After the codec discards its queued buffers, frames are dropped again until the next IDR
        // slice.
        if(surface != null)
            surface.isFirstIFrame = false;
        try
        {
            if (decoder != null)
            {
                decoder.flush();
            }
        }
        catch(Exception e) { e.printStackTrace(); }

        return super.flush();
    }

    private void clearSurface(SurfaceTexture surface)
    {
    }

    /**
     * Surface on the view's texture that also carries this decoder's stream state. The texture is
     * kept so a destroy callback can be matched by identity.
     */
    private class SurfaceInfo extends Surface
    {
        private SurfaceTexture texture;
        private boolean isSpsPPSDecoded = false;
        private boolean isFirstIFrame = false;

        public SurfaceInfo(SurfaceTexture texture)
        {
            super(texture);
            this.texture = texture;
        }
    }

    @Override
    public void setPlayView(TextureView playView)
    {
        super.setPlayView(playView);
        DLog.log(TAG, "setPlayView playView : " + playView);
        // Registers this decoder so the texture's lifecycle drives reconfiguration.
        if(playView != null)
            playView.setSurfaceTextureListener(this);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture _surface, int width, int height)
    {
        DLog.log(TAG, "onSurfaceTextureAvailable surface : " + _surface + " _surface : " + _surface);
        // Rebuilds the codec against the new texture only when an SPS buffer has been seen before.
        if (codecInfo != null)
        {
            uninit();
            init();
            initializeDecoder(codecInfo);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture _surface, int width, int height)
    {
        DLog.log(TAG, "onSurfaceTextureSizeChanged");
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture _surface)
    {
        DLog.log(TAG, "onSurfaceTextureDestroyed surface : " + _surface);
        if(surface != null)
            DLog.log(TAG, "onSurfaceTextureDestroyed this.surface : " + surface.texture);
        // Only the texture the codec was configured on clears the flag, so the next SPS buffer
        // reconfigures. Returning true lets the view release the texture.
        if (surface != null && surface.texture == _surface)
            surface.isSpsPPSDecoded = false;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture _surface){}

    /**
     * sps, pps 나누는 함수
     * 
     * @param d
     *            동영상 데이터
     */
    private List<byte[]> splitStartCode(byte[] d)
    {
        byte[] startCode = { 0, 0, 0, 1 };

        // 0 : sps
        // 1 : pps
        int dataSize = d.length;
        List<byte[]> dataResult = new ArrayList<>();
        int currentIndex = 0;
        List<Integer> arrIndex = new ArrayList<>();

        int index = indexOf(d, 0, dataSize, startCode);

        while (index >= 0)
        {
            arrIndex.add(index);
            currentIndex += index + 4;
            index = indexOf(d, currentIndex, dataSize, startCode);
        }

        int[] indexs = new int[arrIndex.size()];
        for (int i = 0; i < arrIndex.size(); i++)
        {
            indexs[i] = arrIndex.get(i);
        }

        byte[] temp;
        // Works from the last position back, cutting from each position to the current end and
        // then moving the end to that position.
        for (int i = indexs.length - 1; i >= 0; --i)
        {
            int len = dataSize - indexs[i];
            dataSize -= len;
            temp = new byte[len];
            System.arraycopy(d, indexs[i], temp, 0, len);
            // Inserting at the front keeps the pieces in buffer order, so index 0 is the first
            // NAL.
            dataResult.add(0, temp);
        }
        return dataResult;
    }

    // '*' in boundaryBytes matches any byte
    private static int indexOf(byte[] buffer, int sourceOffset, int sourceCount, byte[] boundaryBytes)
    {
        if (buffer == null)
            return -1;
        if (boundaryBytes == null)
            return -1;

        int[] boundaryFailure = computeFailure(boundaryBytes);

        int q = 0;
        for (int x = sourceOffset; x < sourceCount; x++)
        {
            while (q > 0 && boundaryBytes[q] != '*' && boundaryBytes[q] != buffer[x])
            {
                // On a mismatch, falls back to the longest prefix that is also a suffix of what
                // matched. With pattern 00 00 00 01 and input 00 00 00 00 01, the fourth zero
                // drops q from 3 to 2, then re-advances, and the 01 completes the match at index
                // 1.
                q = boundaryFailure[q - 1];
            }
            if (boundaryBytes[q] == '*' || boundaryBytes[q] == buffer[x])
            {
                q++;
            }
            if (q == boundaryBytes.length)
                return x - boundaryBytes.length + 1;
        }
        return -1;
    }

    /**
     * failure[i] is the length of the longest proper prefix of bytes[0..i] that is also its
     * suffix. For 00 00 00 01 this gives 0, 1, 2, 0.
     */
    private static int[] computeFailure(byte[] bytes)
    {
        int[] failure = new int[bytes.length];

        int j = 0;
        for (int i = 1; i < bytes.length; i++)
        {
            while (j > 0 && bytes[j] != bytes[i])
            {
                j = failure[j - 1];
            }

            if (bytes[j] == bytes[i])
            {
                j++;
            }
            failure[i] = j;
        }
        return failure;
    }
}
