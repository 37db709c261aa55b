/*
 * Re-encodes NV21 camera frames as JPEG. Each frame is compressed at full quality at its own size,
 * then decoded, scaled to the configured size, mirrored for front frames, rotated and compressed
 * again at the configured quality. init must run before encode because it creates the reused
 * output stream, and configureVideo supplies the target size, angle and quality.
 */
package com.lorletra.propttsdk.media.codec.mjpeg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;

import com.lorletra.propttsdk.data.QueueElement;
import com.lorletra.propttsdk.media.codec.AudioConfig;
import com.lorletra.propttsdk.media.codec.EncodeBlock;
import com.lorletra.propttsdk.media.codec.MCEncoder;
import com.lorletra.propttsdk.media.codec.VideoConfig;
import com.lorletra.propttsdk.media.tools.jpeg.TurboJpeg;

import java.io.ByteArrayOutputStream;

public class MJPEGEncoder extends MCEncoder {
    private ByteArrayOutputStream bout = null;
    private Rect rect = null;
    private TurboJpeg jpegEncoder = new TurboJpeg();

    @Override
    public int configureAudio(AudioConfig config) {
        return 0;
    }

    @Override
    public int configureVideo(VideoConfig config) {
        this.videoConfig = config;
        rect = new Rect(0, 0, videoConfig.getWidth(), videoConfig.getHeight());
        return 0;
    }

    @Override
    public int encode(QueueElement inElement, EncodeBlock drain) {
        // The element's data must be an int array holding the frame width, then the height.
        int[] values = (int[]) inElement.data;
        int width = values[0];
        int height = values[1];

        rect = new Rect(0, 0, width, height);
        YuvImage image = new YuvImage(inElement.buffer, ImageFormat.NV21, width, height, null);
        bout.reset();
        image.compressToJpeg(rect, 100, bout);

        byte[] jp = bout.toByteArray();

        Matrix matrix = new Matrix();

        // The mirror is applied first and the rotation after it, so a front frame is flipped left
        // to right before it turns.
        if (inElement.isFront) matrix.setScale(-1, 1);
        matrix.postRotate(videoConfig.getDegree());


        // Scaling happens before rotation, so a configured size of 640x480 at 90 degrees yields a
        // 480x640 image.
        Bitmap bm = Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(jp, 0, jp.length), videoConfig.getWidth(), videoConfig.getHeight(), true);

        bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
        bout.reset();

        bm.compress(Bitmap.CompressFormat.JPEG, videoConfig.getQaulity(), bout);

        jp = bout.toByteArray();
        // Only a quality of exactly 90 keeps the colour JPEG, and every other value is passed
        // through toGrayScaleJpeg.
        if (videoConfig.getQaulity() == 90) {
            inElement.buffer = jp;
            inElement.bufferLen = jp.length;
        } else {
            inElement.buffer = jpegEncoder.toGrayScaleJpeg(jp);
            inElement.bufferLen = inElement.buffer.length;
        }

        drain.onEncoded(codec, inElement);
        return inElement.bufferLen;
    }

    @Override
    public int init() {
        bout = new ByteArrayOutputStream();
        return 0;
    }

    @Override
    public int uninit() {
        // A failure while closing is ignored, and the method still returns 0.
        try {
            bout.close();
        } catch (Exception e) {

        }
        return 0;
    }

    @Override
    public byte[] getCodecInformation() {
        return new byte[0];
    }
}
