/*
 * Encoder base with a factory that maps numeric codec types to concrete encoders, plus no-op
 * lifecycle defaults that return 0.
 */
package com.lorletra.propttsdk.media.codec;

import com.lorletra.propttsdk.data.QueueElement;
import com.lorletra.propttsdk.media.codec.H264.H264NativeEncoder;
import com.lorletra.propttsdk.media.codec.H265.H265NativeEncoder;
import com.lorletra.propttsdk.media.codec.codec2.codec2Encoder;
import com.lorletra.propttsdk.media.codec.mjpeg.MJPEGEncoder;
import com.lorletra.propttsdk.media.codec.opus.opusEncoder;

public abstract class MCEncoder extends MCCoder
{
    /**
     * Codec types 17 and 18 both map to the opus encoder. Any type without a case returns null, so
     * callers must check the result. The opus, MJPEG and codec2 encoders are initialized here,
     * while the H.264 and H.265 encoders are returned without init().
     */
    public static MCEncoder createEncoder(int codecType)
    {
        MCEncoder encoder = null;
        switch (codecType)
        {
            case 17:
            case 18:
                encoder = new opusEncoder();
                encoder.codec = codecType;
                encoder.init();
                break;
            case 4128:
                encoder = new MJPEGEncoder();
                encoder.codec = codecType;
                encoder.init();
                break;
            case 8224:
                encoder = new H264NativeEncoder();
                encoder.codec = codecType;
                break;
            case 12320:
                encoder = new H265NativeEncoder();
                encoder.codec = codecType;
                break;
            case 20:
                encoder = new codec2Encoder();
                encoder.codec = codecType;
                encoder.init();
                break;
        }
        return encoder;
    }

    /**
     * Does nothing for a null encoder.
     */
    public static void releaseEncoder(MCEncoder encoder)
    {
        if (encoder != null)
            encoder.uninit();
    }

    public abstract int encode(QueueElement qElement, EncodeBlock encodeBlock);

    @Override
    public int init()
    {
        return 0;
    }

    @Override
    public int uninit()
    {
        return 0;
    }

    @Override
    public int flush()
    {
        return 0;
    }

    @Override
    public int configureVideo(VideoConfig vc)
    {
        return 0;
    }

    @Override
    public int configureAudio(AudioConfig ac)
    {
        return 0;
    }

    @Override
    public byte[] getCodecInformation()
    {
        // Returns an empty array rather than null, so callers can read its length without a null
        // check.
        return new byte[0];
    }
}
