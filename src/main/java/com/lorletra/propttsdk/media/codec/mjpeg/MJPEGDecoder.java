/*
 * Turns one compressed image frame into raw pixels and writes them back into the same queue
 * element. It also records a rotation read from the original image header, then passes the element
 * to the drain callback. The decoded width and height are stored in the video config, so
 * configureVideo must run before decode.
 */
package com.lorletra.propttsdk.media.codec.mjpeg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lorletra.propttsdk.data.QueueElement;
import com.lorletra.propttsdk.media.codec.AudioConfig;
import com.lorletra.propttsdk.media.codec.DecodeBlock;
import com.lorletra.propttsdk.media.codec.MCDecoder;
import com.lorletra.propttsdk.media.codec.VideoConfig;
import com.lorletra.propttsdk.utils.ImageHeaderParser;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;

public class MJPEGDecoder extends MCDecoder {

    @Override
    public int configureAudio(AudioConfig config) {
        return 0;
    }

    @Override
    public int configureVideo(VideoConfig config) {
        this.videoConfig = config;

        return 0;
    }

    /**
     * Maps the header parser's orientation code to clockwise degrees, for example 6 gives 90 and 3
     * gives 180. Paired codes share one angle, and any unlisted code gives 0.
     */
    private int getDegree(int ori) {
        switch (ori) {
            case 2: {
                return 0;
            }

            case 3:
            case 4: {
                return 180;
            }

            case 5:
            case 6: {
                return 90;
            }

            case 7:
            case 8: {
                return 270;
            }

            default: {
                return 0;
            }
        }
    }

    @Override
    public int decode(int channelId, QueueElement inElement, DecodeBlock drain) {

        byte[] frameData = inElement.buffer;
        int frameDataLength = inElement.bufferLen;

        // This is null when the bytes do not decode as an image, which leads to the -1 result with
        // the element unchanged and no callback.
        Bitmap bitmap = BitmapFactory.decodeByteArray(frameData, 0, frameDataLength);

        if (bitmap != null) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            videoConfig.setWidth(width);
            videoConfig.setHeight(height);
            videoConfig.setColorFomat(2);
            // The buffer is sized at four bytes per pixel, so a 640x480 frame needs 1,228,800
            // bytes.
            int outputSize = width * height * 4;
            ByteBuffer buff = ByteBuffer.allocate(outputSize);
            buff.clear();
            bitmap.copyPixelsToBuffer(buff);
            buff.position(0);

            // The header is parsed from the original compressed bytes, so this must happen before
            // the buffer is replaced below.
            ByteArrayInputStream inputStream = new ByteArrayInputStream(inElement.buffer);
            int rotate = 0;
            // If parsing fails, the frame is still delivered with rotation 0.
            try {
                ImageHeaderParser ir = new ImageHeaderParser(inputStream);

                rotate = ir.getOrientation();
                rotate = getDegree(rotate);
            } catch (Exception e) {
                e.printStackTrace();
            }

            inElement.buffer = buff.array();
            inElement.bufferLen = outputSize;
            inElement.dataType = 1;
            inElement.rotate = rotate;
            drain.onDecoded(channelId, codec, inElement);
            return outputSize;
        }
        return -1;
    }

    @Override
    public int init() {
        return 0;
    }

    @Override
    public int uninit() {
        return 0;
    }

    @Override
    public byte[] getCodecInformation() {
        return new byte[0];
    }
}
