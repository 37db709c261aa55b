/*
 * Turns an NV21 camera frame into a scaled, rotated JPEG. encode2 compresses the raw frame to JPEG
 * at quality 100 through YuvImage, decodes that back to a Bitmap, scales it to the configured
 * size, mirrors front-camera frames and rotates by the configured degree, then compresses again at
 * the configured quality. Any quality other than 90 also passes through toGrayScaleJpeg. init must
 * run before encode2 to create the output stream, and configureVideo to set videoConfig.
 */
package app.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;

import com.lorletra.propttsdk.data.QueueElement;
import com.lorletra.propttsdk.media.codec.AudioConfig;
import com.lorletra.propttsdk.media.codec.CodecEncoder;
import com.lorletra.propttsdk.media.codec.EncodeCallback;
import com.lorletra.propttsdk.media.codec.VideoConfig;
import com.lorletra.propttsdk.media.tools.jpeg.TurboJpeg;

import java.io.ByteArrayOutputStream;

public class JpegEncoder extends CodecEncoder {

    /**
     * One stream reused for both compressions of each frame, reset before each use.
     */
    private ByteArrayOutputStream jpegBuffer = null;

    private Rect cropRect = null;

    private TurboJpeg turboJpeg = new TurboJpeg();

    public int init() {
        jpegBuffer = new ByteArrayOutputStream();
        return 0;
    }

    @Override
    public int uninit() {
        try {
            jpegBuffer.close();
        } catch (Exception e) {

        }
        return 0;
    }

    @Override
    public int configureVideo(VideoConfig videoConfig) {
        this.videoConfig = videoConfig;
        // Overwritten by encode2 with each frame's own size.
        cropRect = new Rect(0, 0, this.videoConfig.getWidth(), this.videoConfig.getHeight());
        return 0;
    }

    @Override
    public int configureAudio(AudioConfig audioConfig) {
        return 0;
    }

    /**
     * input.data must be an int array holding the preview width then height; the element is
     * updated in place and its new byte length returned.
     */
    @Override
    public int encode2(QueueElement input, EncodeCallback callback) {

        int[] previewsize = (int[])input.data;
        int width = previewsize[0];
        int height = previewsize[1];
        cropRect = new Rect(0, 0, width, height);
        YuvImage image = new YuvImage(input.buffer, ImageFormat.NV21, width, height, null);

        jpegBuffer.reset();
        image.compressToJpeg(cropRect, 100, jpegBuffer);
        byte[] temp = jpegBuffer.toByteArray();

        // The mirror is set first and the rotation added after it, so front-camera frames are
        // flipped horizontally before being turned.
        Matrix m = new Matrix();
        if (input.isFront) {
            m.setScale(-1, 1);
        }
        m.postRotate(videoConfig.getDegree());

        Bitmap scaledBitmap = BitmapFactory.decodeByteArray(temp, 0, temp.length);
        // Scaling comes before rotation, so at 90 or 270 degrees the output sides swap; for
        // example 640 x 480 becomes 480 x 640.
        scaledBitmap = Bitmap.createScaledBitmap(scaledBitmap, videoConfig.getWidth(), videoConfig.getHeight(), true);
        Bitmap resultBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), m, true);

        jpegBuffer.reset();
        resultBitmap.compress(Bitmap.CompressFormat.JPEG, videoConfig.getQuality(), jpegBuffer);
        byte[] encodedBuffer = jpegBuffer.toByteArray();

        // Only quality 90 keeps the Bitmap encoder's output as is.
        if (videoConfig.getQuality() == 90) {
            input.buffer = encodedBuffer;
            input.bufferLen = input.buffer.length;
        } else {
            input.buffer = turboJpeg.toGrayScaleJpeg(encodedBuffer);
            input.bufferLen = input.buffer.length;
        }

        callback.onEncoded(codec, input);
        return input.bufferLen;
    }

}
