/*
 * Decodes H.265 with Android MediaCodec, rendering straight to a TextureView's surface. decode
 * drops packets until one led by a VPS arrives; that packet is saved as codecInfo and split into
 * VPS, SPS and PPS, which become csd-0..2. The codec is then configured on a Surface wrapping the
 * view's SurfaceTexture and started. After that, packets are skipped until an IDR, and from then
 * on each call queues one input and renders at most one output. The TextureSurface flags drive
 * this gating, and surface callbacks rebuild or pause the codec.
 */
package com.lorletra.propttsdk.media.codec.H265;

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

public class H265NativeDecoder extends MCDecoder implements TextureView.SurfaceTextureListener {
    private static String mimeType = "video/hevc";

    /**
     * This is both the render target and the holder of the started and keyFrameSeen flags; it
     * stays null until the first successful configure.
     */
    private TextureSurface textureSurface;
    private String mime = "";
    private MediaCodec codec = null;
    private MediaCodec.BufferInfo bufferInfo = null;
    private ByteBuffer[] inputBuffers = null;
    /**
     * Built in init with the configured size, given the csd buffers, then replaced by the codec's
     * own output format on INFO_OUTPUT_FORMAT_CHANGED.
     */
    private MediaFormat outputFormat = null;
    private byte[] vps = null;
    private byte[] sps = null;
    private byte[] pps = null;
    /**
     * Zero means no origin; it is reset after every configure attempt, so timing restarts with the
     * next packet.
     */
    private long firstPts = 0;

    /**
     * Needs at least three start-code units and takes the first three, in order, as VPS, SPS and
     * PPS; extra units are ignored. With fewer than three units, only firstPts is reset and the
     * codec stays unconfigured.
     */
    private synchronized void configureFromParamSets(byte[] codecInfo){
        Util.dump( codecInfo,0, codecInfo.length);
        List splitArray = splitNalUnits(codecInfo);
        int size = splitArray.size();
        if( size < 3) {
            firstPts = 0;
            return;
        }
        this.vps = (byte[]) splitArray.get(0);
        this.sps = (byte[]) splitArray.get(1);
        this.pps = (byte[]) splitArray.get(2);
        Util.dump(vps, 0, vps.length);
        Util.dump(sps, 0, sps.length);
        Util.dump(pps, 0, pps.length);
        outputFormat.setByteBuffer("csd-0", ByteBuffer.wrap(vps));
        outputFormat.setByteBuffer("csd-1", ByteBuffer.wrap(sps));
        outputFormat.setByteBuffer("csd-2", ByteBuffer.wrap(pps));
        try {
            DLog.log(TAG, "decoder.configure playView : " + playView + " isSurfaceTextureAvailable : " + playView.isAvailable() );
            // The codec is configured only while the view's SurfaceTexture is available. Otherwise
            // started stays false, decode keeps waiting, and onSurfaceTextureAvailable retries
            // later with the saved codecInfo.
            if(playView != null && playView.isAvailable())
            {
                this.textureSurface = new TextureSurface(playView.getSurfaceTexture()); // decoder 에 생성, texture 를 surface 객체로 변환
                codec.configure(outputFormat, textureSurface, null, 0);
                codec.start();
                // The input array is only valid after start.
                inputBuffers = codec.getInputBuffers();
                // Setting started is what lets decode move past the parameter-set stage.
                textureSurface.started = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        firstPts = 0;
    }

    /**
     * Splits at 4-byte 00 00 00 01 start codes exactly as the encoder's copy does: each unit keeps
     * its start code, and bytes before the first code are dropped.
     */
    private List splitNalUnits(byte[] data) {
        final byte[] pattern = {0x00, 0x00, 0x00, 0x01};
        int size = data.length;
        List startPositions = new ArrayList<>();
        int pos = indexOfPattern(data, 0, size, pattern);
        while (pos >= 0) {
            startPositions.add(pos);
            pos = indexOfPattern(data, pos + pattern.length, size, pattern);
        }

        List nalUnits = new ArrayList<>();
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
    public int configureAudio(AudioConfig audioConfig) {
        return 0;
    }

    @Override
    public int configureVideo(VideoConfig videoConfig) {
        // Rebuilds the codec for the new size. uninit clears started, so the next VPS packet
        // triggers a fresh configure.
        uninit();
        this.videoConfig =videoConfig;
        init();
        return 0;
    }

    @Override
    public synchronized int decode(int code, QueueElement q, DecodeCallback callback) {
        byte[] data = q.buffer;
        int length = q.bufferLen;
        // Integer division by 90, then rebased to the first packet. Example: 900000 becomes 10000
        // before rebasing.
        long pts = q.timeStamp / 90;

        if(firstPts == 0) {
            firstPts = pts;
        }
        pts = pts - firstPts;
        // Without a codec, data, or at least 4 bytes, the packet is ignored and 0 is returned.
        if (codec != null && data != null && length >= 4) {
            if(data[0] == 0 &&data[1] == 0 &&data[2] == 0 &&data[3] == 1) {
                // A packet of exactly 4 bytes yields type 0.
                int nalType = length > 4 ? (data[4] >> 1) & 0x3F : 0;
                // Until the surface is started, only a VPS-led packet is used; its whole buffer is
                // kept as codecInfo for later rebuilds. Every packet here, the VPS one included,
                // returns 0 without being decoded.
                if (textureSurface == null || !textureSurface.started) {
                    if (nalType == 32) {
                        this.codecInfo = data;
                        configureFromParamSets(data);
                    }
                    return 0;
                }
                // Once started, packets are dropped until an IDR (type 19 or 20); flush and uninit
                // reset this flag.
                if (!textureSurface.keyFrameSeen && (nalType == 19 || nalType == 20)) {
                    textureSurface.keyFrameSeen = true;
                }
                if (textureSurface.keyFrameSeen) {
                    {
                        try {
                            // Waits at most 1000 microseconds for a free input buffer.
                            int inIndex = codec.dequeueInputBuffer(1000);
                            if (inIndex >= 0) {
                                    ByteBuffer buffer = inputBuffers[inIndex];
                                    buffer.put(data);
                                    // clear only resets position and limit, keeping the bytes just
                                    // written. Queueing then reads length bytes from offset 0,
                                    // while put copies the whole data array.
                                    inputBuffers[inIndex].clear();
                                    inputBuffers[inIndex].position(0);
                                    codec.queueInputBuffer(inIndex, 0, length, pts, 0);
                            }

                            // With a zero timeout, at most one output is taken per call;
                            // render=true sends it to the surface without copying it out.
                            int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 0);

                            if (outputBufferIndex >= 0 ) {
                                codec.releaseOutputBuffer(outputBufferIndex, true);
                            }else if(outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
                                DLog.log(getClass().getSimpleName() ,  "outputBufferIndex - INFO_OUTPUT_BUFFERS_CHANGED");
                            else if(outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                                outputFormat = codec.getOutputFormat();
                                DLog.log(getClass().getSimpleName() ,  "outputBufferIndex - INFO_OUTPUT_FORMAT_CHANGED format : " + outputFormat);
                            }
                            // -1000 means no input buffer was free within the timeout, so this
                            // packet was dropped; output was still drained first.
                            if(inIndex < 0)
                            {
                                return -1000;
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
            }else {
                DLog.log(TAG, "H265NativeDecoder decode no startCode");
                return -1;
            }
        }
        return 0;
    }

    @Override
    public int flush() {
        DLog.log(TAG, "flush decoder : " + codec);
        if(textureSurface != null) {
            textureSurface.keyFrameSeen = false;
        }
        try {
            if (codec != null)
                codec.flush();
        }catch (Exception e){
            e.printStackTrace();
        }
        return super.flush();
    }

    @Override
    public synchronized int init() {
        // Needs videoConfig to be set first. On failure the exception is printed and codec may
        // stay null, which makes decode return 0 without decoding.
        try {
            mime = mimeType;
            codec = MediaCodec.createDecoderByType(mime);
            outputFormat = MediaFormat.createVideoFormat(mime, videoConfig.getWidth(), videoConfig.getHeight());
            bufferInfo = new MediaCodec.BufferInfo();
        }catch (Exception e){
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public synchronized int uninit() {
        // stop can throw on a codec that was never started; the catch lets release still run.
        if (codec != null) {
            try{
                codec.stop();
            }catch(IllegalStateException e) {
                e.printStackTrace();
            }
            codec.release();
            codec = null;
        }
        inputBuffers = null;
        bufferInfo = null;

        if(textureSurface != null)
        {
            // The TextureSurface object is kept but reset, so decode goes back to waiting for a
            // VPS.
            textureSurface.started = false;
            textureSurface.keyFrameSeen = false;
        }

        if(playView != null)
            releaseSurfaceTexture(playView.getSurfaceTexture());

        return 0;
    }

    private static int indexOfPattern(byte val[],int pos, int max,byte[] pattern){
        if(val==null ||pattern==null){
            return -1;
        }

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

    @Override
    public void setPlayView(TextureView playView)
    {
        super.setPlayView(playView);
        DLog.log(TAG, "setPlayView playView : " + playView);
        // Registering this object as the listener lets surface availability and destruction drive
        // the codec rebuild and pause.
        if(playView != null)
            playView.setSurfaceTextureListener(this);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        DLog.log(TAG, "onSurfaceTextureAvailable surface : " + surface + " _surface : " + surface);
        // The codec is rebuilt only after a VPS packet has been seen. uninit and init give a fresh
        // codec that can be configured on the new surface.
        if(codecInfo != null) {
            uninit();
            init();

            configureFromParamSets(codecInfo);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        DLog.log(TAG, "onSurfaceTextureDestroyed surface : " + surface);
        if(textureSurface != null)
            DLog.log(TAG, "onSurfaceTextureDestroyed this.surface : " + textureSurface.texture);
        // started is cleared only if the destroyed texture is the one the codec renders to.
        // Returning true lets the TextureView release the SurfaceTexture itself.
        if(textureSurface != null && textureSurface.texture == surface)
            textureSurface.started = false;
        return true;
    }
    private void releaseSurfaceTexture(SurfaceTexture surface) {

    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        DLog.log(TAG, "onSurfaceTextureSizeChanged");
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * A Surface built from the view's SurfaceTexture that also carries the decode gating flags and
     * keeps the texture so the destroyed callback can compare it.
     */
    private class TextureSurface extends Surface {
        private boolean started = false;
        private boolean keyFrameSeen = false;
        private SurfaceTexture texture;

        public TextureSurface(final SurfaceTexture surfaceTexture) {
            super(surfaceTexture);
            this.texture = surfaceTexture;
        }
    }

    @Override
    public byte[] getCodecInformation(){
        // Returns null even though the VPS packet is held in the inherited codecInfo field.
        return null;
    }
}
