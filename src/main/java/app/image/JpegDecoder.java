/*
 * Decodes a JPEG frame into raw 4-byte-per-pixel data for the media pipeline. decode reads the
 * image with BitmapFactory, records its size and the RGB8888 format in videoConfig, copies the
 * pixels out and reads the EXIF orientation as a rotation, then rewrites the same QueueElement and
 * hands it to the callback. configureVideo must run before decode, since decode writes to
 * videoConfig.
 */
package app.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lorletra.propttsdk.data.QueueElement;
import com.lorletra.propttsdk.media.MediaConfig;
import com.lorletra.propttsdk.media.codec.AudioConfig;
import com.lorletra.propttsdk.media.codec.DecodeCallback;
import com.lorletra.propttsdk.media.codec.MCDecoder;
import com.lorletra.propttsdk.media.codec.VideoConfig;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;

import android.media.ExifInterface;

public class JpegDecoder extends MCDecoder {

    @Override
    public int init() {
        return 0;
    }

    @Override
    public int uninit() {
        return 0;
    }

    @Override
    public int configureVideo(VideoConfig videoConfig) {
        this.videoConfig = videoConfig;
        return 0;
    }

    @Override
    public int configureAudio(AudioConfig audioConfig) {
        return 0;
    }

    /**
     * Returns the pixel byte count, or -1 without calling the callback when the bytes do not
     * decode as an image.
     */
    @Override
    public int decode(int channelID, QueueElement queueElement, DecodeCallback callback) {

        byte[] jpegBuffer = queueElement.buffer;
        int jpegBufferLen = queueElement.bufferLen;

        Bitmap bitmap = BitmapFactory.decodeByteArray(jpegBuffer, 0, jpegBufferLen);
        if (bitmap != null) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            videoConfig.setWidth(width);
            videoConfig.setHeight(height);
            videoConfig.setColorFormat(MediaConfig.RGB8888);

            // Four bytes per pixel, e.g. 640 x 480 gives 1,228,800 bytes; this fits the bitmap
            // when it decodes as ARGB_8888, the BitmapFactory default.
            int bufferSize = width * height * 4;
            ByteBuffer imageBuffer = ByteBuffer.allocate(bufferSize);
            imageBuffer.clear();
            bitmap.copyPixelsToBuffer(imageBuffer);
            imageBuffer.position(0);

            // EXIF is read from the original JPEG bytes, which must happen before buffer is
            // replaced by the pixels below.
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(queueElement.buffer);

            int degree = 0;
            try {
                ExifInterface exifReader = new ExifInterface(byteArrayInputStream);
                // A missing tag defaults to 1, which maps to 0 degrees; a read failure also leaves
                // 0.
                int orientation = exifReader.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
                degree = orientationToDegrees(orientation);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The input element is reused, so its JPEG bytes are gone once the pixel array is
            // stored.
            queueElement.buffer = imageBuffer.array();
            queueElement.bufferLen = bufferSize;
            queueElement.dataType = 1;
            queueElement.rotate = degree;
            callback.onFrame(channelID, codec, queueElement);
            return bufferSize;
        }

        return -1;
    }

    @Override
    public byte[] getCodecInformation() {
        return new byte[0];
    }

    /**
     * Maps EXIF orientation to a rotation: 3 and 4 give 180, 5 and 6 give 90, 7 and 8 give 270,
     * anything else 0; the mirroring in 4, 5 and 7 is not kept.
     */
    private int orientationToDegrees(int orientation) {
        switch (orientation) {
            case 6:
            case 5:
                return 90;
            case 4:
            case 3:
                return 180;
            case 8:
            case 7:
                return 270;
            default:
                return 0;
        }
    }

}
