/*
 * Factory and contract for encoders: createEncoder maps a numeric codec id to a concrete encoder,
 * stamps the id on it and returns it; callers then configure it, feed frames to encode2 and
 * finally hand it to releaseEncoder.
 */
package com.lorletra.propttsdk.media.codec;

import app.image.JpegEncoder;

import com.lorletra.propttsdk.data.QueueElement;
import com.lorletra.propttsdk.media.codec.H264.H264Encoder;
import com.lorletra.propttsdk.media.codec.H265.H265NativeEncoder;
import com.lorletra.propttsdk.media.codec.codec2.codec2Encoder;
import com.lorletra.propttsdk.media.codec.opus.opusEncoder;

public abstract class CodecEncoder extends CodecBase {
    /**
     * Ids 20, 18, 17 and 4128 get init() called here; the encoders for 8224 and 12320 are returned
     * without it. 17 and 18 both yield an opusEncoder that differs only in its stored id. Any
     * other id returns null.
     */
    public static CodecEncoder createEncoder(int codec) {
        switch (codec) {
        case 8224:
        {
            CodecEncoder encoder = new H264Encoder();
            encoder.codec = codec;
            return encoder;
        }
        case 12320:
        {
            H265NativeEncoder encoder = new H265NativeEncoder();
            encoder.codec = codec;
            return encoder;
        }
        case 20:
        {
            codec2Encoder encoder = new codec2Encoder();
            encoder.codec = codec;
            encoder.init();
            return encoder;
        }
        case 18:
        {
            opusEncoder encoder = new opusEncoder();
            encoder.codec = codec;
            encoder.init();
            return encoder;
        }
        case 17:
        {
            opusEncoder encoder = new opusEncoder();
            encoder.codec = codec;
            encoder.init();
            return encoder;
        }
        case 4128:
        {
            JpegEncoder encoder = new JpegEncoder();
            encoder.codec = codec;
            encoder.init();
            return encoder;
        }
        }
        return  null;
    }

    /**
     * Null-safe, so a null from createEncoder can be passed straight back.
     */
    public static void releaseEncoder(CodecEncoder encoder) {
        if (encoder != null) {
            encoder.uninit();
        }
    }

    public abstract int encode2(QueueElement data, EncodeCallback callback);

    public abstract int configureAudio(AudioConfig config);

    public abstract int configureVideo(VideoConfig config);

    public abstract int uninit();
}
