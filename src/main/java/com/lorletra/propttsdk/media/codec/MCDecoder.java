/*
 * Factory and base class for decoders: createDecoder maps a codec id and a native flag to a
 * concrete decoder, stamps the id, calls init and returns it. The base supplies configure, flush,
 * init and uninit that do nothing and return 0, plus the codecInfo bytes and the TextureView that
 * SurfaceH264Decoder renders to.
 */
package com.lorletra.propttsdk.media.codec;

import android.view.TextureView;

import app.image.JpegDecoder;

import com.lorletra.propttsdk.data.QueueElement;
import com.lorletra.propttsdk.media.codec.H264.H264Decoder;
import com.lorletra.propttsdk.media.codec.H264.SurfaceH264Decoder;
import com.lorletra.propttsdk.media.codec.H265.H265Decoder;
import com.lorletra.propttsdk.media.codec.H265.H265NativeDecoder;
import com.lorletra.propttsdk.media.codec.codec2.codec2Decoder;
import com.lorletra.propttsdk.media.codec.opus.opusDecoder;

public abstract class MCDecoder extends CodecBase {
    /**
     * Codec configuration bytes; SurfaceH264Decoder stores each SPS buffer here and rebuilds from
     * it when its texture returns.
     */
    protected byte[]  codecInfo = null;
    protected TextureView playView;

    /**
     * For 8224, useNative picks H264Decoder and false picks the MediaCodec-based
     * SurfaceH264Decoder; for 12320 it picks H265Decoder or H265NativeDecoder respectively. 17 and
     * 18 both yield opusDecoder. Every returned decoder has had init() called; an unknown id
     * returns null.
     */
    public static MCDecoder createDecoder(int codec, boolean useNative) {
        switch (codec) {
        case 8224:
            if(useNative){
                H264Decoder decoder = new H264Decoder();
                decoder.codec = codec;
                decoder.init();
                return decoder;
            }else{
                SurfaceH264Decoder decoder = new SurfaceH264Decoder();
                decoder.codec = codec;
                decoder.init();
                return decoder;
            }
        case 12320: {
            if(useNative){
                H265Decoder decoder = new H265Decoder();
                decoder.codec = codec;
                decoder.init();
                return decoder;
            }else{
                MCDecoder decoder = new H265NativeDecoder();
                decoder.codec = codec;
                decoder.init();
                return decoder;
            }
        }
        case 20:
        {
            codec2Decoder decoder = new codec2Decoder();
            decoder.codec = codec;
            decoder.init();
            return decoder;
        }
        case 18:
        {
            opusDecoder decoder = new opusDecoder();
            decoder.codec = codec;
            decoder.init();
            return decoder;
        }
        case 17:
        {
            opusDecoder decoder = new opusDecoder();
            decoder.codec = codec;
            decoder.init();
            return decoder;
        }
        case 4128:
        {
            JpegDecoder decoder = new JpegDecoder();
            decoder.codec = codec;
            decoder.init();
            return decoder;
        }
        }
        return null;
    }

    /**
     * Null-safe, so a null from createDecoder can be passed in.
     */
    public static void releaseDecoder(MCDecoder decoder) {
        if (decoder != null) {
            decoder.uninit();
        }
    }

    public byte[] getCodecInfo() {
        return codecInfo;
    }

    /**
     * Default is an empty array; H264Decoder and SurfaceH264Decoder override it to return null.
     */
    public byte[] getCodecInformation() {
        return new byte[0];
    }

    public TextureView getPlayView() {
        return playView;
    }

    public void setCodecInfo(byte[] data) {
        codecInfo = data;
    }

    /**
     * SurfaceH264Decoder overrides this to also listen for texture events; it can configure its
     * codec only once this view is set and its texture is available.
     */
    public void setPlayView(TextureView playView) {
        this.playView = playView;
    }

    public abstract int decode(int via, QueueElement data, DecodeCallback callback);

    public int configureAudio(AudioConfig config) {
        return 0;
    }

    public int configureVideo(VideoConfig config) {
        return 0;
    }

    public int flush() {
        return 0;
    }

    public int init() {
        return 0;
    }

    public int uninit() {
        return 0;
    }
}
