/*
 * Captures raw preview frames from the legacy Camera API, drops frames to hold a target frame
 * rate, and hands each kept frame to a VideoCaptureDelegate as a QueueElement. When an external
 * IVideoShareManager is set, no camera is opened; its raw or already encoded frames arrive through
 * the IVideoShareManagerEvent callbacks and are forwarded in the same way. startCapturer picks an
 * fps range and a preview size, may switch the preview format to YV12 based on the AVC encoder's
 * color formats, and pushes that format into the attached encoder's config. changeOrientation and
 * changeCamera restart capture through stop and start, reusing the preview view and the sizes kept
 * from the last start.
 */
package com.lorletra.propttsdk.media.capturer;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.view.SurfaceView;

import com.lorletra.propttsdk.api.IVideoShareManager;
import com.lorletra.propttsdk.data.QueueElement;
import com.lorletra.propttsdk.events.IVideoShareManagerEvent;
import com.lorletra.propttsdk.media.codec.MCEncoder;
import com.lorletra.propttsdk.utils.DLog;

import java.util.List;

/**
 * VideoCapturer Class를 통해서 Camera로부터 Raw 비디오를 획득한다.
 * 
 *
 */
public class VideoCapturer implements IVideoShareManagerEvent {

    /**
     * The only names changeCamera acts on, and the only entries getCameraList produces.
     */
    public static final String CAMERA_FACING_FRONT = "CAMERA_FACING_FRONT";
    public static final String CAMERA_FACING_BACK = "CAMERA_FACING_BACK";

    /**
     * In ORIGINAL mode startCapturer fails unless the exact requested size is offered, and may
     * change the preview format. In QUALITY mode, the default, it falls back to the closest width.
     */
    public static final int CAMERA_PREVIEW_MODE_ORIGINAL = 0;
    public static final int CAMERA_PREVIEW_MODE_QUALITY = 1;

    static final String TAG = "VideoCapturer";

    private Context context = null;
    /**
     * Defaults for the two-argument start. The six-argument start overwrites them, so later
     * restarts reuse the last request; fps is also read by the preview callback for throttling.
     */
    int width = 160;
    int height = 120;
    int degree = 90;
    float fps = 5.0f;
    /**
     * Running frame timestamp in ticks of videoSampleRate, restarted at 0 on the first frame after
     * each start.
     */
    long timeStamp = 0;
    /**
     * Reset by startCapturer and incremented once for each frame the preview callback forwards.
     */
    long startCaptureCount = 0;
    long startCapturedTime = 0;
    /**
     * Wall-clock milliseconds of the last forwarded camera frame. 0 means no frame yet, which lets
     * the next frame pass the throttle and restarts timeStamp. The share-manager callbacks store
     * their own timestamps here.
     */
    long lastCapturedTime = 0;
    /**
     * At 90000 ticks per second, each elapsed millisecond adds 90 to timeStamp.
     */
    int videoSampleRate = 90000;

    Camera camera;
    /**
     * Tracks the camera path only; the share-manager path uses isExternalVedoShareManagerStarted
     * instead.
     */
    boolean isRunning = false;

    /**
     * The id actually opened after any fallback, compared against by changeCamera and reused by
     * changeOrientation.
     */
    private int currentCameraID = 0;

    VideoCaptureDelegate delegate;
    private static VideoCapturer instance;

    // cameraInfo.
    private Camera.CameraInfo info = new Camera.CameraInfo();

    /**
     * Preview size really set on the camera, after the portrait swap and any closest-size
     * fallback, and stamped on every raw QueueElement. On the share-manager path it is the
     * requested size as given.
     */
    private int captureWidth = 0;
    private int captureHeight = 0;

    /**
     * Changed only by setPreviewMode and read on the next start.
     */
    private int previewMode = CAMERA_PREVIEW_MODE_QUALITY;
    /**
     * 0 until changePreviewFormatIfCodecColorIsNotSupportNV21 runs, which happens only in ORIGINAL
     * mode. Pushed into the encoder config on each start and in setVideoEncoder.
     */
    private int previewFormat = 0;

    private MCEncoder videoEncoder;

    private IVideoShareManager externalVideoShareManager;
    /**
     * Reported by isRunning() whenever a share manager is set; set by startCapturer and cleared by
     * stop.
     */
    private boolean isExternalVedoShareManagerStarted = false;

    /**
     * Kept from the last camera start so changeOrientation and changeCamera can restart onto the
     * same view.
     */
    private SurfaceView preview;

    private VideoCapturer(Context context) {
        this.context = context;
    }

    public void setDelegate(VideoCaptureDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * The context is stored only when a new instance is built; later calls ignore the argument
     * until stop clears the static reference.
     */
    public static VideoCapturer getInstance(Context context) {
        if (instance == null) {
            instance = new VideoCapturer(context);
        }
        return instance;
    }

    public IVideoShareManager getVideoShareManager() {
        return this.externalVideoShareManager;
    }

    /**
     * Registers this object as the manager's event handler, so its frames reach the delegate.
     * Passing null puts startCapturer back on the camera path.
     */
    public void setVideoShareManager(IVideoShareManager VShareManager) {
        this.externalVideoShareManager = VShareManager;
        if (this.externalVideoShareManager != null) {
            this.externalVideoShareManager.setVSMEventHandler(this);
        }
    }

    /**
     * Opens and configures the camera, or hands off to the external share manager when one is set.
     * Returns false only when preview mode is ORIGINAL and the exact requested size is
     * unsupported; in that case the camera is released and isRunning stays false.
     */
    private boolean startCapturer(int cameraId, SurfaceView previewView, int width, int height, int degress,
            float fps) {

        DLog.log(TAG, "startCapturer cameraId : " + cameraId + " width : " + width + " height : " + height
                + " externalVideoShareManager : " + externalVideoShareManager);

        // Both counters restart on every start, on either path.
        startCapturedTime = System.currentTimeMillis();
        startCaptureCount = 0;

        if (externalVideoShareManager == null) {

            this.preview = previewView;

            // If the info lookup throws for the given id, the id is swapped between 0 and 1 and
            // the lookup is retried, ignoring a second failure. For example, id 1 on a device that
            // throws for it opens camera 0, and that id becomes currentCameraID.
            try {
                Camera.getCameraInfo(cameraId, this.info);
            } catch (Exception e) {
                if (cameraId == 1) {
                    cameraId = 0;
                } else {
                    cameraId = 1;
                }
                try {
                    Camera.getCameraInfo(cameraId, this.info);
                } catch (Exception e2) {
                }
            }

            // Any exception from Camera.open is not caught here and reaches the caller with
            // isRunning still false.
            this.camera = Camera.open(cameraId);

            Camera.Parameters param = camera.getParameters();

            List<String> focusModes = param.getSupportedFocusModes();
            PackageManager pm = this.context.getPackageManager();
            boolean hasAutoFocus = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);
            // Focus areas are reset to null only when the device reports autofocus and the driver
            // accepts at least one focus area.
            if (hasAutoFocus) {
                if (param.getMaxNumFocusAreas() > 0) {
                    param.setFocusAreas(null);
                }
            }
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                DLog.log(TAG, "changeCamera FOCUS_MODE_CONTINUOUS_VIDEO");
                param.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }

            // Ranges are in thousandths of a frame per second. A fixed range at exactly fps wins,
            // then one at twice fps, then three times. Otherwise it takes the range whose two ends
            // lie closest in sum to fps. For example, fps 5 with ranges 5000-30000 and 15000-30000
            // gives diffs 25000 and 35000, so 5000-30000 is chosen. With a fixed 15000-15000 range
            // present, that triple match wins instead.
            List<int[]> fpsRanges = param.getSupportedPreviewFpsRange();
            // Starts far above any real diff, so the first range that is not an exact multiple
            // always becomes the initial candidate.
            int diffFPS = 1000000;
            int[] sumFPS = null;
            int[] maxFPS = null;
            int[] doubleFPS = null;
            int[] tripleFPS = null;

            for (int[] fps2 : fpsRanges) {
                DLog.log(TAG, "changeCamera : candidate Fps = " + fps2[0] + ":" + fps2[1]);

                if (fps2[0] == this.fps * 1000 && fps2[1] == this.fps * 1000) {
                    sumFPS = fps2;
                } else if (fps2[0] == this.fps * 1000 * 2 && fps2[1] == this.fps * 1000 * 2) {
                    doubleFPS = fps2;
                } else if (fps2[0] == this.fps * 1000 * 3 && fps2[1] == this.fps * 1000 * 3) {
                    tripleFPS = fps2;
                } else {
                    int diff = Math.abs(((int) (this.fps * 1000) - fps2[0])) + Math.abs(((int) (this.fps * 1000) - fps2[1]));
                    if (diff < diffFPS) {
                        maxFPS = fps2;
                        diffFPS = diff;
                    }
                }
            }

            // Applies the priority exact, double, triple, overriding the closest-range pick.
            if(sumFPS != null){
                maxFPS = sumFPS;
            }else if(doubleFPS != null){
                maxFPS = doubleFPS;
            }else if(tripleFPS != null){
                maxFPS = tripleFPS;
            }

            DLog.log(TAG, "setPreviewFpsRange minFps : " + maxFPS[0] + " maxFps :" + maxFPS[1]);
            param.setPreviewFpsRange(maxFPS[0], maxFPS[1]);

            // Portrait requests at 90 or 270 degrees are swapped to match the camera's sizes. For
            // example, 120x160 at 90 degrees looks up 160x120.
            int[] size = new int[2];
            if ((degress == 90 || degress == 270) && height > width) {
                size[0] = height;
                size[1] = width;
            } else {
                size[0] = width;
                size[1] = height;
            }

            boolean isExistResolution = false;
            boolean isExistSimilarResolution = false;
            // Closest match is judged by width alone, and the height is taken from that same size,
            // so the aspect ratio can differ. The strict comparison keeps the earlier size on a
            // tie.
            int similarResolution = 100000;
            int finalWidth = 0;
            int finalHeight = 0;

            for (Camera.Size sz : param.getSupportedPreviewSizes()) {
                DLog.log(TAG, sz.width + ":" + sz.height);
                // The exact check uses the size as swapped above, since preview sizes are listed
                // landscape.
                if (sz.width == size[0] && sz.height == size[1]) {
                    isExistResolution = true;
                    isExistSimilarResolution = true;
                    break;
                }
                // 실제 지원되는 Resolution 중에 특정 값에 유사한 것을 찾음.
                if (similarResolution > Math.abs(size[0] - sz.width)) {
                    similarResolution = Math.abs(size[0] - sz.width);
                    finalWidth = sz.width;
                    finalHeight = sz.height;
                }
            }

            // Preview Moded 일때 카메라가 지원하지 않으면 Error 처리 함.
            if (previewMode == CAMERA_PREVIEW_MODE_ORIGINAL && !isExistResolution) {
                DLog.log("Camera Preview does not support width : " + width + " height : " + height);
                // Reports error code 20000. The delegate is called directly here, so it must be
                // set before starting in ORIGINAL mode.
                this.delegate.onVideoCapturerError(
                        20000,
                        "Camera Preview does not support width : " + width + " height : " + height);
                this.camera.release();
                this.camera = null;
                return false;
            }

            // Marked running before the preview starts. Zeroing lastCapturedTime makes the first
            // frame pass the throttle and start timestamps at 0.
            this.isRunning = true;
            this.lastCapturedTime = 0;
            this.currentCameraID = cameraId;

            // isExistSimilarResolution is only set together with an exact match, so without one
            // the closest-width size always replaces the request.
            if (!isExistSimilarResolution) {
                // 비슷한 Resolution 으로 변경한다.
                size[0] = finalWidth;
                size[1] = finalHeight;
            }

            param.setPreviewSize(size[0], size[1]);
            DLog.log(TAG, "size[0] : " + size[0] + " size[1] : " + size[1]);

            // Only the local parameters change; the width and height fields keep the requested
            // values, so a restart asks for the original size again.
            width = size[0];
            height = size[1];

            this.captureWidth = width;
            this.captureHeight = height;

            // In QUALITY mode the format is left as the camera set it, and previewFormat keeps its
            // earlier value (0 if never set).
            if (previewMode == CAMERA_PREVIEW_MODE_ORIGINAL) {
                changePreviewFormatIfCodecColorIsNotSupportNV21(param);
            }

            DLog.log(TAG, "startCapturer previewFormat : " + this.previewFormat +
                    " videoEncoder : " + this.videoEncoder + " previewMode : " + this.previewMode + " param : " + param);

            // Runs after any format change, so the encoder config matches the format frames will
            // arrive in.
            if (this.videoEncoder != null) {
                this.videoEncoder.getVideoConfig().setPreviewFormat(this.previewFormat);
            }

            // Parameters must be applied before startPreview. A failure in setPreviewDisplay is
            // only printed, and the preview is still started.
            camera.setParameters(param);
            camera.setDisplayOrientation(degress);

            try {
                camera.setPreviewDisplay(previewView.getHolder());
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Every preview frame now goes through previewCallback, which does the throttling and
            // forwarding.
            camera.setPreviewCallback(this.previewCallback);

            camera.startPreview();
        } else {
            // No camera is opened on this path. The requested size is recorded without the
            // portrait swap, and the isRunning field is left untouched.
            this.captureWidth = width;
            this.captureHeight = height;

            if (this.videoEncoder != null) {
                this.videoEncoder.getVideoConfig().setPreviewFormat(this.previewFormat);
            }

            this.isExternalVedoShareManagerStarted = true;
            DLog.log(TAG, "VideoCapturer startCapturer isExternalVedoShareManagerStarted="
                    + this.isExternalVedoShareManagerStarted);

            this.lastCapturedTime = 0;

            DLog.log(TAG, "startCapturer  externalVideoShareManager.start()");
            // From here frames arrive through onReadVSMVideo and onReadEncodedVSMVideo.
            externalVideoShareManager.startVSM();
        }

        return true;
    }

    /**
     * Uses the stored size, orientation and fps, which are the values from the last six-argument
     * start or the defaults.
     */
    public boolean start(int cameraId, SurfaceView previewView) {
        return this.startCapturer(cameraId, previewView, this.width, this.height, this.degree, this.fps);
    }

    public boolean isRunning() {
        return (externalVideoShareManager != null) ? this.isExternalVedoShareManagerStarted : this.isRunning;
    }

    /**
     * Stores the request first, so later restarts through changeOrientation or changeCamera repeat
     * it.
     */
    public boolean start(int cameraId, SurfaceView previewView, int width, int height, int degress, float fps) {
        this.width = width;
        this.height = height;
        this.degree = degress;
        this.fps = fps;
        return this.startCapturer(cameraId, previewView, width, height, degress, fps);
    }

    /**
     * Camera teardown runs in the order stopPreview, then clear the callback, then release. If any
     * step throws, the reference is still dropped. Clearing the static instance makes the next
     * getInstance build a new object, while callers holding this one can keep using it.
     */
    public synchronized void stop(boolean isReset) {
        if (this.externalVideoShareManager != null) {
            this.externalVideoShareManager.stopVSM();
            isExternalVedoShareManagerStarted = false;
        } else {
            if (this.camera != null) {
                try {

                    this.camera.stopPreview();
                    this.camera.setPreviewCallback(null);
                    this.camera.release();
                    this.camera = null;
                } catch (Exception e) {
                    e.printStackTrace();
                    this.camera = null;
                }
            }
        }

        instance = null;

        this.isRunning = false;
    }

    /**
     * Stores the new degree and restarts only when the camera path is running. A share-manager
     * session is not restarted. Returns 0 on success or when nothing ran, and -1 if the restart
     * fails.
     */
    public int changeOrientation(int orientation) {

        this.degree = orientation;
        boolean result = true;

        if (this.isRunning) {
            this.stop(false);
            result = this.start(this.currentCameraID, this.preview);
        }

        return (result) ? 0 : -1;
    }

    /**
     * 카메라를 변경한다.
     *
     * @param name
     *            CAMERA_FACING_FRONT 또는 CAMERA_FACING_BACK
     * @return 0: Success, -1: Fail
     */
    public int changeCamera(String name) {

        DLog.log(TAG, "changeCamera cameraName : " + name);
        boolean result = true;

        if (this.isRunning) {

            // Both ids default to 0. They are filled from the loop index i, which runs down, so the
            // chosen id is the first camera id of that facing.
            int backCameraId = 0;
            int frontCameraId = 0;

            int numberOfCameras = Camera.getNumberOfCameras();

            // Each camera id is checked for its facing; every id that is not front-facing counts
            // as back.
            for (int i = numberOfCameras - 1; i >= 0; i--) {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(i, cameraInfo);

                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    frontCameraId = i;
                } else {
                    backCameraId = i;
                }
            }

            // No restart happens when the wanted camera is already open. If starting it fails, the
            // other facing is started instead, but the result still reflects the first attempt, so
            // -1 is returned. An unrecognized name or a stopped capturer returns 0 with no change.
            if (name.equals(CAMERA_FACING_FRONT)) {// front
                if (this.currentCameraID != frontCameraId) {

                    this.stop(false);
                    result = this.start(frontCameraId, this.preview);
                    if (!result) {
                        this.start(backCameraId, this.preview);
                    }
                }
            } else if (name.equals(CAMERA_FACING_BACK)) {// back
                if (this.currentCameraID != backCameraId) {

                    this.stop(false);
                    result = this.start(backCameraId, this.preview);
                    if (!result) {
                        this.start(frontCameraId, this.preview);
                    }
                }
            }
        }

        return (result) ? 0 : -1;
    }

    /**
     * 연결된 카메라의 목록을 읽어 온다.
     *
     * @return Camera Name List(CAMERA_FACING_FRONT & CAMERA_FACING_BACK)
     */
    public String getCameraList() {

        // Builds a comma-joined list in camera-id order, then drops the trailing comma. For
        // example, a back camera at id 0 and a front camera at id 1 give
        // "CAMERA_FACING_BACK,CAMERA_FACING_FRONT".
        StringBuffer cameraList = new StringBuffer();

        int numberOfCameras = Camera.getNumberOfCameras();

        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(i, cameraInfo);

            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraList.append("CAMERA_FACING_FRONT,");
            } else {
                cameraList.append("CAMERA_FACING_BACK,");
            }
        }

        String result = cameraList.substring(0, cameraList.toString().length() - 1);

        DLog.log(TAG, "getCameraList cameraList=[" + result + "]<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
        return result;
    }

    public MCEncoder getVideoEncoder() {
        return videoEncoder;
    }

    /**
     * Pushes the current format at once. startCapturer pushes it again after choosing the format,
     * so the encoder can be attached before or after a start.
     */
    public void setVideoEncoder(MCEncoder videoEncoder) {
        this.videoEncoder = videoEncoder;
        if (this.videoEncoder != null) {
            this.videoEncoder.getVideoConfig().setPreviewFormat(this.previewFormat);
        }
    }

    public int getPreviewMode() {
        return previewMode;
    }

    /**
     * Takes effect on the next start only; a running preview keeps its size and format.
     */
    public void setPreviewMode(int previewMode) {
        this.previewMode = previewMode;
    }

    /**
     * Uses torch mode for on and off mode otherwise. It does nothing without a flash feature or an
     * open camera. If the mode is unsupported, the parameters are written back unchanged. Always
     * returns 0.
     */
    public int setCameraFlash(boolean isFlashOn) {

        DLog.log(TAG, "setCameraFlash isOn : " + isFlashOn);
        int result = 0;
        PackageManager pm = context.getPackageManager();
        boolean hasFlash = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        if (hasFlash) {
            if (this.camera != null) {
                if (isFlashOn) {
                    Camera.Parameters param = this.camera.getParameters();
                    List<String> flashModes = param.getSupportedFlashModes();

                    if (flashModes != null && flashModes.contains(android.hardware.Camera.Parameters.FLASH_MODE_TORCH)) {
                        param.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    }

                    this.camera.setParameters(param);
                } else {
                    Camera.Parameters param = this.camera.getParameters();
                    List<String> flashModes = param.getSupportedFlashModes();

                    if (flashModes != null && flashModes.contains(android.hardware.Camera.Parameters.FLASH_MODE_OFF)) {
                        param.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    }
                    this.camera.setParameters(param);
                }
            }
        }

        return result;
    }

    /**
     * Levels below 0 skip the update, and levels above getMaxZoom are ignored while unchanged
     * parameters are still written. Always returns 0.
     */
    public int setCameraZoom(int level) {

        DLog.log(TAG, "setCameraZoom level : " + level);
        int result = 0;
        if (this.camera != null) {
            if (level >= 0) {
                Camera.Parameters param = this.camera.getParameters();

                if (level <= param.getMaxZoom()) {
                    param.setZoom(level);
                }
                this.camera.setParameters(param);
            }
        }
        return result;
    }

    /**
     * AVC 인코더가 YUV420SemiPlanar(NV21)를 지원하지 않고 YUV420Planar를 지원하면
     * Preview 포맷을 YV12로 변경한다.
     *
     * @param param
     *            카메라 Parameters
     */
    private void changePreviewFormatIfCodecColorIsNotSupportNV21(Camera.Parameters param) {

        // Starts from the camera's current format, which remains the result when no switch is
        // made.
        this.previewFormat = param.getPreviewFormat();

        // VSM(External Video Share Manager) 사용 시에는 포맷을 변경하지 않는다.
        if (externalVideoShareManager == null) {

            // Below API 18, the code scans the codec list for the first encoder whose name
            // contains "AVC" and stops after that one. From API 18 on, the code asks for the
            // default AVC encoder; that MediaCodec instance is released after its capabilities are read.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // The first encoder whose name contains "AVC" (case-sensitive) is the only one
                // checked, because of the break after it.
                int numCodecs = MediaCodecList.getCodecCount();
                boolean isSupport = false;

                for (int i = 0; i < numCodecs; i++) {
                    MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
                    // Find the AVC codec
                    if (codecInfo.isEncoder() && codecInfo.getName().contains("AVC")) {
                        MediaCodecInfo.CodecCapabilities capabilities = codecInfo
                                .getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
                        for (int j = 0; j < capabilities.colorFormats.length; j++) {
                            if (capabilities.colorFormats[j] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                                isSupport = true;
                                break;
                            }
                        }
                        // The switch to YV12 happens only when the encoder lacks YUV420SemiPlanar,
                        // lists YUV420Planar, and the camera offers YV12. In every other case the
                        // format stays as read.
                        if (!isSupport) {
                            for (int j = 0; j < capabilities.colorFormats.length; j++) {
                                if (capabilities.colorFormats[j] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                                    List<Integer> previewForamts = param.getSupportedPreviewFormats();
                                    for (int k = 0; k < previewForamts.size(); k++) {
                                        int previewForamt = previewForamts.get(k);
                                        if (previewForamt == ImageFormat.YV12) {
                                            this.previewFormat = previewForamt; // ImageFormat - 842094169
                                            param.setPreviewFormat(this.previewFormat);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    } else {
                        DLog.log("changePreviewFormatIfCodecColorIsNotSupportNV21 NO AVC #### : "
                                + codecInfo.getName());
                    }
                }
            } else {
                try {
                    // Any exception from creating or querying the default AVC encoder is printed,
                    // and the format stays unchanged.
                    MediaCodec mediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                    MediaCodecInfo mediaCodecInfo = mediaCodec.getCodecInfo();
                    MediaCodecInfo.CodecCapabilities capabilities = mediaCodecInfo
                            .getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
                    // Released right after the capabilities are read; only the color format list
                    // is used after this.
                    mediaCodec.release();
                    boolean isSupport = false;
                    for (int j = 0; j < capabilities.colorFormats.length; j++) {
                        if (capabilities.colorFormats[j] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                            isSupport = true;
                            break;
                        }
                    }

                    if (!isSupport) {
                        for (int j = 0; j < capabilities.colorFormats.length; j++) {
                            if (capabilities.colorFormats[j] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                                List<Integer> previewForamts = param.getSupportedPreviewFormats();
                                for (int k = 0; k < previewForamts.size(); k++) {
                                    int previewForamt = previewForamts.get(k);

                                    DLog.log(TAG, "previewForamts : " + previewForamt);

                                    if (previewForamt == ImageFormat.YV12) {
                                        this.previewFormat = previewForamt; // ImageFormat - 842094169
                                        param.setPreviewFormat(this.previewFormat);
                                        break;
                                    }
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        DLog.log("changePreviewFormatIfCodecColorIsNotSupportNV21 result previewFormat : " + this.previewFormat);
    }

    public int getPreviewFormat() {
        return previewFormat;
    }

    Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {

            long currentCapturedTime = System.currentTimeMillis();

            // Drops the frame when fps is 0, or when less than 1000/fps - 10 ms has passed since
            // the last forwarded frame. For example, at fps 5 the gap must reach 190 ms, so a
            // camera delivering every 33 ms forwards roughly every sixth frame.
            if (VideoCapturer.this.fps == 0 || (currentCapturedTime - VideoCapturer.this.lastCapturedTime < (1000.0f / VideoCapturer.this.fps - 10))) {
                return;
            }

            VideoCapturer.this.startCaptureCount++;

            if (VideoCapturer.this.lastCapturedTime == 0) {
                VideoCapturer.this.timeStamp = 0;
            } else {
                // Adds elapsed milliseconds times 90, using integer division of videoSampleRate.
                // For example, a 200 ms gap adds 18000 ticks.
                VideoCapturer.this.timeStamp += ((currentCapturedTime - VideoCapturer.this.lastCapturedTime)
                        * (videoSampleRate / 1000));
            }

            int[] iWidthHeight = new int[2];
            iWidthHeight[0] = VideoCapturer.this.captureWidth;
            iWidthHeight[1] = VideoCapturer.this.captureHeight;

            QueueElement queueElement = new QueueElement(data, data.length, 1, VideoCapturer.this.timeStamp,
                    iWidthHeight, 0);

            // Facing 0 is Camera.CameraInfo.CAMERA_FACING_BACK. Any other facing leaves isFront as
            // the QueueElement constructor set it.
            if (VideoCapturer.this.info.facing == 0) {
                queueElement.isFront = false;
            }

            if (VideoCapturer.this.delegate != null) {
                VideoCapturer.this.delegate.onVideoCapturedData(queueElement);
            }

            // Updated only after the delegate returns, so the next throttle gap is measured from
            // this frame's arrival time.
            VideoCapturer.this.lastCapturedTime = currentCapturedTime;
        }
    };

    /**
     * Wraps the manager's raw buffer using its own timestamp, not rescaled to videoSampleRate, and
     * the size recorded at start. Always returns 0.
     */
    @Override
    public int onReadVSMVideo(IVideoShareManager vshareMgr, byte[] data, int size, long timeStamp) {
        int[] iWidthHeight = new int[2];

        iWidthHeight[0] = VideoCapturer.this.captureWidth;
        iWidthHeight[1] = VideoCapturer.this.captureHeight;

        QueueElement queueElement = new QueueElement(data, size, 1, timeStamp, iWidthHeight,
                0);

        if (VideoCapturer.this.delegate != null) {
            VideoCapturer.this.delegate.onVideoCapturedData(queueElement);
        }
        this.lastCapturedTime = timeStamp;

        return 0;
    }

    @Override
    public int onReadEncodedVSMVideo(IVideoShareManager vshareMgr, int id, byte[] buf, int size, long timestamp,
            int type) {
        // Encoded frames carry the frame type as a boxed Byte where raw frames carry the width and
        // height array, and they are routed with their channel id to onVideoEncodedData.
        QueueElement queueElement = new QueueElement(buf, size, 1, timestamp, Byte.valueOf((byte) type),
                0);
        if (VideoCapturer.this.delegate != null) {
            VideoCapturer.this.delegate.onVideoEncodedData(id, queueElement);
        }
        this.lastCapturedTime = timestamp;
        return 0;
    }

    /**
     * Share-manager errors and audio are ignored, and both callbacks report 0.
     */
    @Override
    public int onVSMError(IVideoShareManager vshareMgr, int errCode) {
        return 0;
    }

    @Override
    public int onReadVSMAudio(IVideoShareManager vshareMgr, byte[] data, int size, long timeStamp) {
        return 0;
    }

    /**
     * Camera로 부터 획득된 Raw 비디오 데이터를 전송.
     * 
     * 
     */
    public static interface VideoCaptureDelegate {
        /**
         * Capture한 비디오의 전송.
         *
         * @param queueElement
         *            전송 비디오 데이터
         */
        void onVideoCapturedData(QueueElement queueElement);

        /**
         * Encoding된 비디오 데이터를 전송한다.
         * 
         * @param id
         *            Channel Id
         * @param queueElement
         *            Encoding된 비디오 데이터
         */
        void onVideoEncodedData(int id, QueueElement queueElement);

        /**
         * 카메라의 해상도가 변경된 이벤트를 전송한다.
         * 
         * @param width
         *            변경된 해상도의 Width
         * @param height
         *            변경된 해상도의 Height
         */
        void onCameraResolutionChanged(int width, int height);

        /**
         * Called by startCapturer with code 20000 when ORIGINAL mode cannot get the exact
         * requested preview size.
         */
        void onVideoCapturerError(int errorCode, String errorMsg);
    }
}
