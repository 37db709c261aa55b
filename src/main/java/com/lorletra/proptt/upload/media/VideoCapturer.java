package com.lorletra.proptt.upload.media;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.SurfaceView;

import com.lorletra.proptt.upload.data.QueueElement;
import com.lorletra.propttsdk.utils.DLog;

import java.io.IOException;

/**
 * Built-in camera (android.hardware.Camera) counterpart of UVCCapturer: one camera shared by the
 * record, share and picture consumers. It opens when the first consumer starts and is released
 * when the last one stops. Preview frames are NV21 and, like the JPEG, arrive on the looper of
 * the thread that started the first consumer (the main looper if that thread has none).
 */
public class VideoCapturer {
    public static final int ERROR_CAPTURE_INIT_FAIL = -1;

    private static final String TAG = "VideoCapturer";
    private static VideoCapturer instance;

    public interface VideoCaptureDelegate {
        void onVideoCaptureStarted();

        void onVideoCapturedData(QueueElement element);

        void onJpegData(byte[] data);

        void onVideoCaptureError(int errorCode);
    }

    private Context context;
    private Camera camera = null;
    // Without an activity surface the preview goes to this texture, which nobody draws.
    private SurfaceTexture previewTexture = null;
    private SurfaceView surfaceViewFromActivity = null;
    private int sampleRate = 90000;
    private int currentWidth = 0;
    private int currentHeight = 0;
    private long startCapturedTime = 0;

    private final Object syncObject = new Object();
    private VideoCaptureDelegate delgateVideoRecord = null;
    private VideoCaptureDelegate delgateVideoShare = null;
    private VideoCaptureDelegate delgateVideoPicture = null;

    /**
     * Lazily created singleton, not synchronized; the first caller's Context is kept.
     */
    public static VideoCapturer getInstance(Context context) {
        if (instance == null) {
            instance = new VideoCapturer(context);
        }
        return instance;
    }

    private VideoCapturer(Context context) {
        this.context = context;
    }

    public int getCurrentWidth() {
        return currentWidth;
    }

    public int getCurrentHeight() {
        return currentHeight;
    }

    /**
     * The parameters are used only by the first consumer, which opens the camera; a later one
     * joins the running stream.
     */
    public void startForVideoRecord(int cameraId, SurfaceView fromActivity, int width, int height, float fps, int sampleRate, int rotation, int cameraRotation, final VideoCaptureDelegate d) {
        boolean doStart;
        synchronized (syncObject) {
            delgateVideoRecord = d;
            // Only the first consumer opens the camera. A later one, or one starting again, only
            // gets onVideoCaptureStarted, or the error if no camera is open.
            doStart = delgateVideoShare == null && delgateVideoPicture == null;
        }
        start(doStart, cameraId, fromActivity, width, height, fps, sampleRate, rotation, cameraRotation, d);
    }

    public void startForVideoShare(int cameraId, SurfaceView fromActivity, int width, int height, float fps, int sampleRate, int rotation, int cameraRotation, final VideoCaptureDelegate d) {
        boolean doStart;
        synchronized (syncObject) {
            delgateVideoShare = d;
            doStart = delgateVideoRecord == null && delgateVideoPicture == null;
        }
        start(doStart, cameraId, fromActivity, width, height, fps, sampleRate, rotation, cameraRotation, d);
    }

    public void startForVideoPicture(int cameraId, SurfaceView fromActivity, int width, int height, float fps, int sampleRate, int rotation, int cameraRotation, final VideoCaptureDelegate d) {
        boolean doStart;
        synchronized (syncObject) {
            delgateVideoPicture = d;
            doStart = delgateVideoRecord == null && delgateVideoShare == null;
        }
        start(doStart, cameraId, fromActivity, width, height, fps, sampleRate, rotation, cameraRotation, d);
    }

    public void stopForVideoRecord() {
        boolean doStop;
        synchronized (syncObject) {
            delgateVideoRecord = null;
            // The camera is released only when the last consumer stops; otherwise the other
            // consumers keep getting frames.
            doStop = delgateVideoShare == null && delgateVideoPicture == null;
        }
        if (doStop) stop();
    }

    public void stopForVideoShare() {
        boolean doStop;
        synchronized (syncObject) {
            delgateVideoShare = null;
            doStop = delgateVideoRecord == null && delgateVideoPicture == null;
        }
        if (doStop) stop();
    }

    public void stopForVideoPicture() {
        boolean doStop;
        synchronized (syncObject) {
            delgateVideoPicture = null;
            doStop = delgateVideoRecord == null && delgateVideoShare == null;
        }
        if (doStop) stop();
    }

    /**
     * Opens cameraId with the supported preview size nearest width x height and the fps range
     * nearest fps. fileRotation goes to the JPEG, previewRotation to the display. The delegate
     * hears onVideoCaptureStarted, or onVideoCaptureError when the camera cannot be opened.
     */
    private synchronized void start(boolean doStart, int cameraId, SurfaceView fromActivity, int width, int height, float fps, int sampleRate, int fileRotation, int previewRotation, VideoCaptureDelegate d) {
        // camera == null keeps a consumer that starts again while alone from opening the camera
        // twice.
        if (doStart && camera == null) {
            try {
                camera = Camera.open(cameraId);
                Camera.Parameters param = camera.getParameters();
                Camera.Size size = chooseSize(param, width, height);
                param.setPreviewSize(size.width, size.height);
                param.setPreviewFormat(ImageFormat.NV21);
                // Camera fps ranges are in thousandths, so 30 fps becomes 30000.
                int f = (int) (fps * 1000);
                int[] range = null;
                for (int[] r : param.getSupportedPreviewFpsRange()) {
                    // Nearest range by the summed distance of both ends. For 30000, {30000, 30000}
                    // scores 0 and beats {15000, 30000} at 15000; ties keep the earlier range.
                    if (range == null || Math.abs(r[0] - f) + Math.abs(r[1] - f) < Math.abs(range[0] - f) + Math.abs(range[1] - f)) range = r;
                }
                // With no supported range listed, the camera default stays.
                if (range != null) param.setPreviewFpsRange(range[0], range[1]);
                // Set only when supported, since setParameters rejects values the camera does not
                // list.
                if (param.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    param.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                }
                param.setRotation(fileRotation);
                camera.setParameters(param);
                camera.setDisplayOrientation(previewRotation);
                setPreviewTarget(fromActivity);
                // Plain (not buffered) callback: every frame is a new array, as the consumers
                // keep the buffer of a QueueElement without copying it.
                camera.setPreviewCallback(previewCallback);
                // Set before startPreview, because previewCallback reads the size and the start
                // time from the first frame on.
                this.sampleRate = sampleRate;
                currentWidth = size.width;
                currentHeight = size.height;
                startCapturedTime = System.currentTimeMillis();
                camera.startPreview();
                DLog.log(TAG, "start camera " + cameraId + " " + currentWidth + "x" + currentHeight);
            } catch (Exception e) {
                e.printStackTrace();
                // Releases a half-opened camera, so camera is null and the delegate below gets the
                // error.
                stop();
            }
        }
        // The delegate is called while this object's lock is held.
        if (camera != null) d.onVideoCaptureStarted();
        else d.onVideoCaptureError(ERROR_CAPTURE_INIT_FAIL);
    }

    private synchronized void stop() {
        if (camera != null) {
            try {
                camera.stopPreview();
                camera.setPreviewCallback(null);
                camera.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Cleared even when release throws, so the next start opens the camera again.
            camera = null;
        }
        // The hidden texture lasts one camera session; the next start makes a new one.
        if (previewTexture != null) previewTexture.release();
        previewTexture = null;
    }

    private void setPreviewTarget(SurfaceView fromActivity) throws IOException {
        if (fromActivity != null) {
            camera.setPreviewDisplay(fromActivity.getHolder());
        } else {
            if (previewTexture == null) previewTexture = new SurfaceTexture(0);
            camera.setPreviewTexture(previewTexture);
        }
        surfaceViewFromActivity = fromActivity;
    }

    private static Camera.Size chooseSize(Camera.Parameters param, int width, int height) {
        Camera.Size best = null;
        for (Camera.Size s : param.getSupportedPreviewSizes()) {
            // Nearest by the summed width and height distance; ties keep the earlier size. For
            // 1280x720 with 1280x960 and 1920x1080 offered, 240 beats 1000.
            if (best == null || Math.abs(s.width - width) + Math.abs(s.height - height) < Math.abs(best.width - width) + Math.abs(best.height - height)) best = s;
        }
        return best;
    }

    /**
     * Stores the size the camera would deliver for width x height as the current size. A running
     * camera is asked directly; otherwise cameraId is opened just for the question.
     */
    public synchronized boolean detectResolution(int cameraId, int width, int height) {
        Camera c = camera;
        try {
            // A camera opened here is released in finally; the running one is left open.
            if (c == null) c = Camera.open(cameraId);
            Camera.Size size = chooseSize(c.getParameters(), width, height);
            // Overwrites the size that preview frames report, also while the camera runs.
            currentWidth = size.width;
            currentHeight = size.height;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (c != null && c != camera) c.release();
        }
    }

    public synchronized void setPreviewRotation(int rotation) {
        if (camera != null) camera.setDisplayOrientation(rotation);
    }

    /**
     * Moves the running preview to the activity's surface, or to the hidden texture when
     * fromActivity is null.
     */
    public synchronized void restartCamera(SurfaceView fromActivity) {
        // Nothing to do without a running camera or when the target is unchanged.
        if (camera == null || fromActivity == surfaceViewFromActivity) return;
        try {
            camera.stopPreview();
            setPreviewTarget(fromActivity);
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The JPEG goes to the picture consumer; it gets null when no picture could be taken.
     */
    public void takePicture() {
        try {
            // With no open camera the call throws, and the picture consumer gets null.
            camera.takePicture(null, null, jpegCallback);
        } catch (Exception e) {
            e.printStackTrace();
            deliverJpeg(null);
        }
    }

    private final Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera c) {
            // Taking a picture stops the preview; the other consumers still need frames.
            try {
                c.startPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }
            deliverJpeg(data);
        }
    };

    private void deliverJpeg(byte[] data) {
        VideoCaptureDelegate p;
        synchronized (syncObject) {
            p = delgateVideoPicture;
        }
        // Called outside syncObject, as in previewCallback.
        if (p != null) p.onJpegData(data);
    }

    /**
     * Each NV21 frame becomes one video QueueElement carrying {width, height} in data and a
     * timestamp in sampleRate ticks since start. Delegates are called outside the lock.
     */
    private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera c) {
            // Integer division: 90000 gives 90 ticks per ms, so 2 s is 180000. A rate that is not
            // a multiple of 1000 is cut, so 44100 counts as 44.
            long timeStamp = (System.currentTimeMillis() - startCapturedTime) * (sampleRate / 1000);
            // One element and one frame array go to every consumer, so a change made by one is
            // seen by the others.
            QueueElement element = new QueueElement(data, data.length, QueueElement.QUEUE_ELEMENT_TYPE_VIDEO_DATA, timeStamp, new int[]{currentWidth, currentHeight});
            VideoCaptureDelegate r, s, p;
            synchronized (syncObject) {
                r = delgateVideoRecord;
                s = delgateVideoShare;
                p = delgateVideoPicture;
            }
            if (r != null) r.onVideoCapturedData(element);
            if (s != null) s.onVideoCapturedData(element);
            if (p != null) p.onVideoCapturedData(element);
        }
    };
}
