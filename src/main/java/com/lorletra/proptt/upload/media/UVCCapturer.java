/*
 * Runs one USB UVC camera as a shared frame source for up to three consumers: video recording,
 * video sharing and still pictures. A USBMonitor listener asks for permission when a device
 * attaches. When the device connects, a worker thread opens the camera, picks a preview size and
 * frame format, and binds the preview either to a SurfaceView supplied by an activity or to a 1x1
 * overlay window created on the main thread. Each preview frame goes through mIFrameCallback,
 * which limits the rate by fps, stamps the frame in sampleRate ticks and passes one QueueElement
 * to each registered delegate. Capture is configured and started only when a startFor* call finds
 * no other delegate registered, and it is stopped only when a stopFor* call finds none left.
 */
package com.lorletra.proptt.upload.media;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.Toast;

import com.lorletra.proptt.upload.R;
import com.lorletra.proptt.upload.core.WriteLogging;
import com.lorletra.proptt.upload.data.QueueElement;
import com.lorletra.proptt.upload.media.VideoCapturer.VideoCaptureDelegate;
import com.lorletra.propttsdk.utils.DLog;
import com.serenegiant.usb.DeviceFilter;
import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.USBMonitor.OnDeviceConnectListener;
import com.serenegiant.usb.USBMonitor.UsbControlBlock;
import com.serenegiant.usb.UVCCamera;
import com.serenegiant.utils.UIThreadHelper;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * There is one instance per process, obtained through getInstance, so every caller shares the USB
 * monitor, the open camera and the delegate slots.
 */
public class UVCCapturer {
    public static final String CAMERA_FACING_FRONT = "CAMERA_FACING_FRONT";
    public static final String CAMERA_FACING_BACK = "CAMERA_FACING_BACK";
    public static final int CAMERA_PREVIEW_MODE_ORIGINAL  = 0;
    public static final int CAMERA_PREVIEW_MODE_QUALITY = 1;

    public static final int ERROR_CAPTURE_INIT_FAIL        = -1;
    public static final int ERROR_CAPTURE_READ_FAIL        = -2;

    private static final String TAG = "UVCCapturer";
    /**
     * Created lazily by getInstance; the Context passed on that first call is the one later used
     * for toasts, the window service and USB filters.
     */
    private static UVCCapturer instance;

    private Context context = null;

    /**
     * Frame counter, reset by configure and raised once for each frame that onFrame forwards.
     */
    long startCaptureCount = 0;
    long startCapturedTime = 0;
    /**
     * Wall-clock time of the last forwarded frame; 0 means no frame has been forwarded since
     * configure, which gives the next frame timestamp 0.
     */
    long lastCapturedTime  = 0;

    private int cameraId = 0;
    private int currentCameraID = 0;

    /**
     * Requested preview size. onConnect matches it against the camera's supported sizes, and
     * currentWidth/currentHeight then hold the size actually set.
     */
    private int width = 1920;
    private int height = 1080;
    private int fileRotation = 90;
    private int previewRotation = 90;
    /**
     * Target frame rate for the onFrame gate; with 0 every frame is dropped.
     */
    private float fps = 30;
    /**
     * Clock rate of frame timestamps in ticks per second. onFrame multiplies elapsed milliseconds
     * by sampleRate / 1000 in integer math, so 90000 gives 90 ticks per millisecond.
     */
    private int sampleRate = 90000;
    /**
     * Size the camera was actually configured to; every QueueElement carries it, and takePicture
     * decodes the last frame with it.
     */
    private int currentWidth = 0;
    private int currentHeight = 0;
    private int previewMode = CAMERA_PREVIEW_MODE_QUALITY;
    private int previewFormat = 0;

    private long timeStamp = 0;

    /**
     * Set by configure and cleared by stop. onFrame forwards frames only while it is true, and
     * usbPrepareSender does nothing while it is true.
     */
    boolean isRunning = false;

    protected SurfaceView mUVCCameraView;
    protected UVCCamera mUVCCamera;
    /**
     * Held while onConnect assigns mUVCCamera, while releaseCamera closes it and during
     * usbPrepareSender.
     */
    protected final Object mSync = new Object();
    /**
     * Preview target handed in by an activity. While it is null the preview uses surfaceViewAlone
     * instead, and restartCamera switches between the two.
     */
    private SurfaceView surfaceViewFromActivity;
    /**
     * 1x1 translucent view added straight to the WindowManager so that preview and frame delivery
     * can run without any activity view; it is built lazily on the main looper and kept once
     * created.
     */
    protected SurfaceView surfaceViewAlone;
    /**
     * Device for which handler requests permission; set by onAttach, setUSBDevice or
     * usbPrepareSender, and cleared on detach or disconnect.
     */
    private UsbDevice usbDevice = null;
    /**
     * True from onConnect until onDisconnect. startCapturer and restartCamera touch the camera
     * only while it is set, and resister skips registration while it is set.
     */
    private boolean isUSBDeviceConnected = false;
    public USBMonitor mUSBMonitor;
    /**
     * Receives USBMonitor events: onConnect opens and binds the camera, and onDettach stops and
     * releases it.
     */
    public final OnDeviceConnectListener mOnDeviceConnectListener = new OnDeviceConnectListener() {
        @Override
        public void onAttach(final UsbDevice device) {
            writeLog("onAttach");
            // Only a device that lacks permission is stored and taken through register plus a
            // permission request via handler; nothing is done here for a device that already has
            // permission.
            if(mUSBMonitor != null && !mUSBMonitor.hasPermission(device)) { // 권한없으면
                usbDevice = device;
                mUSBMonitor.register();
                handler.sendEmptyMessage(0);
            }
        }

        @Override
        public void onDettach(final UsbDevice device) {
            writeLog("onDettach");

            if (mUVCCamera != null) {
                writeLog("mUVCCamera != null");
                mUVCCamera.stopPreview();
                releaseCamera();

                // Toast needs a looper thread, so the message is posted through UIThreadHelper
                // rather than shown from this callback.
                UIThreadHelper.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, R.string.DisconnectedUSBCamera, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            // The comparison is by reference, so usbDevice is cleared only when the detached
            // object is the very one stored.
            if (usbDevice == device) {
                usbDevice = null;
            }
        }

        @Override
        public void onConnect(final UsbDevice device, final UsbControlBlock ctrlBlock, final boolean createNew) {
            // The flag is set before the worker thread opens the camera, so startCapturer can see
            // it while mUVCCamera is still null; its null checks cover that window.
            isUSBDeviceConnected = true;
            // Opening and configuring the camera run on a new thread so that this listener
            // callback returns at once.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    writeLog("onConnect DeviceName:" + device.getDeviceName()+" VendorId:"+device.getVendorId()+" ProductId:"+device.getProductId());
                    writeLog("onConnect ProductName:" + device.getProductName());

                    final UVCCamera camera = new UVCCamera();
                    try {
                        camera.open(ctrlBlock);
                        writeLog("camera.open");

                    } catch (Exception e) {
                        writeLog("onConnect:" + e.getMessage());
                        e.printStackTrace();
                        // When open fails, the new camera is destroyed and mUVCCamera keeps
                        // whatever value it had before.
                        camera.destroy();
                        return;
                    }
                    // These start out as the request and are overwritten below by the looked-up
                    // size, or by the forced size for the one vendor/product pair.
                    currentWidth = width;
                    currentHeight = height;

                    synchronized (mSync) {
                        mUVCCamera = camera;
                    }

                    writeLog("camera.setPreviewSize width="+width+",height="+height);
                    // mUVCCamera was set just above, so the lookup queries the camera opened here.
                    Size size = getSupportedResolutionSize(width, height);
                    // The values chosen here are what onFrame stamps into each QueueElement and
                    // what takePicture uses to decode frames.
                    currentWidth = size.width;
                    currentHeight = size.height;
                    writeLog("camera.setPreviewSize size.width="+size.width+",size.height="+size.height);
                    if (device.getVendorId() == 2507 && device.getProductId() == 16391) {
                        // 이 카메라(2507/16391)는 640x512로 강제 설정
                        size.width = currentWidth = 640;
                        size.height = currentHeight = 512;
                        writeLog("camera.setPreviewSize device.getProductId()==16391 size.width="+size.width+",size.height="+size.height);
                    }
                    writeLog("camera.setPreviewSize size.width="+size.width+",size.height="+size.height);
                    // Format selection falls back in order: the per-device first choice, then
                    // YUYV, then MJPEG. If all three attempts throw IllegalArgumentException, the
                    // camera is destroyed and the thread returns before any preview is attached.
                    try {
                        // 이 카메라(2507/16391)는 YUYV, 나머지는 MJPEG로 설정
                        if ((device.getVendorId() == 2507 && device.getProductId() == 16391)) {
                            camera.setPreviewSize(size.width, size.height, UVCCamera.FRAME_FORMAT_YUYV);
                            writeLog("camera.setPreviewSize com.serenegiant.usb.UVCCamera.FRAME_FORMAT_YUYV");
                        }else
                        {
                            camera.setPreviewSize(size.width, size.height, UVCCamera.FRAME_FORMAT_MJPEG);
                            writeLog("camera.setPreviewSize com.serenegiant.usb.UVCCamera.FRAME_FORMAT_MJPEG");
                        }
                    } catch (final IllegalArgumentException e) {
                        writeLog("camera.setPreviewSize e="+e.getMessage());
                        try {
                            // fallback to YUV mode
                            camera.setPreviewSize(size.width, size.height, UVCCamera.FRAME_FORMAT_YUYV);
                        } catch (final IllegalArgumentException e1) {
                            writeLog("camera.setPreviewSize e1="+e1.getMessage());
                            try {
                                camera.setPreviewSize(size.width,size.height, UVCCamera.FRAME_FORMAT_MJPEG);
                            } catch (final IllegalArgumentException e2) {
                                writeLog("IllegalArgumentException e2="+e2.getMessage());
                                camera.destroy();
                                return;
                            }
                        }
                    }

                    writeLog("onConnect: surfaceViewAlone "+surfaceViewAlone);
                    // With no overlay yet, the overlay is built on the main looper, since views
                    // and WindowManager calls belong on that thread. The preview is started from
                    // surfaceCreated, once the overlay's Surface exists.
                    if (surfaceViewAlone == null) {
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                surfaceViewAlone = new SurfaceView(context);

                                final WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
                                final WindowManager.LayoutParams params;
                                // TYPE_PHONE is used below API 26 and TYPE_APPLICATION_OVERLAY
                                // from API 26 on. Both need the overlay window permission, and the
                                // window is only 1x1 and not focusable.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                                    params = new WindowManager.LayoutParams(1,  1, WindowManager.LayoutParams.TYPE_PHONE,   WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH|WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
                                } else {
                                    params = new WindowManager.LayoutParams(1,  1, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH|WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
                                }
                                SurfaceHolder surfaceHolder = surfaceViewAlone.getHolder();
                                surfaceViewAlone.setZOrderOnTop(true);
                                surfaceHolder.setFormat(PixelFormat.TRANSPARENT);

                                surfaceHolder.addCallback(new SurfaceHolder.Callback() {
                                    @Override
                                    public void surfaceCreated(SurfaceHolder holder) {
                                        DLog.log(TAG, "Recording surfaceCreated");

                                        // This is checked when the surface is created, not when
                                        // the runnable was posted, so a delegate that registered
                                        // or left in between is taken into account. An activity
                                        // view that is present at that point suppresses this
                                        // start.
                                        if ( (delgateVideoPicture != null || delgateVideoRecord != null || delgateVideoShare != null) && surfaceViewFromActivity == null && surfaceViewAlone != null ) {
                                            mUVCCamera.setPreviewDisplay(surfaceViewAlone.getHolder());
                                            mUVCCamera.setFrameCallback(mIFrameCallback, 4);
                                            mUVCCamera.startPreview();
                                        }
                                    }

                                    @Override
                                    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                                        DLog.log(TAG, "Recording surfaceChanged");
                                    }

                                    @Override
                                    public void surfaceDestroyed(SurfaceHolder holder) {
                                        DLog.log(TAG, "Recording surfaceDestroyed");
                                    }

                                });

                                // Adding the view leads to the surface being created, which runs
                                // the callback above.
                                windowManager.addView(surfaceViewAlone, params);

                            }
                        }, 0);
                    }
                    else if ( (delgateVideoPicture != null || delgateVideoRecord != null || delgateVideoShare != null) && surfaceViewFromActivity == null && surfaceViewAlone != null ) {
                        // The overlay already exists, so the camera is attached to it directly,
                        // but only while no activity view is set and some delegate is registered.
                        mUVCCamera.setPreviewDisplay(surfaceViewAlone.getHolder());
                        mUVCCamera.setFrameCallback(mIFrameCallback, 4);
                        mUVCCamera.startPreview();
                    }

                    // An activity view takes precedence over the overlay. This check runs
                    // independently of the branches above, so with an activity view present the
                    // overlay may still be created but is not used for preview.
                    if ( (delgateVideoPicture != null || delgateVideoRecord != null || delgateVideoShare != null) && surfaceViewFromActivity != null ) {
                        mUVCCamera.setPreviewDisplay(surfaceViewFromActivity.getHolder());
                        mUVCCamera.setFrameCallback(mIFrameCallback, 4);
                        mUVCCamera.startPreview();
                    }

                }
            });
            thread.start();
        }

        @Override
        public void onDisconnect(final UsbDevice device, final UsbControlBlock ctrlBlock) {
            // Only connection state is cleared here; the camera is released in onDettach or stop.
            usbDevice = null;
            isUSBDeviceConnected = false;
            writeLog("onDisconnect");
        }

        @Override
        public void onCancel(final UsbDevice device) {
            writeLog("onCancel");
        }
    };

    /**
     * Returns the single instance, creating it with the given context on the first call; contexts
     * passed on later calls are ignored. The first call also fixes the looper of handler, so it
     * must run on a thread that has a looper, such as the main thread.
     */
    public static UVCCapturer getInstance(Context context) {
        if ( instance == null ) {
            instance = new UVCCapturer(context);
        }
        return instance;
    }

    /**
     * Closes and then destroys the camera under mSync and clears the field, so this cannot
     * interleave with the assignment in onConnect. If close or destroy throws, the exception is
     * logged and the field is left set.
     */
    public void releaseCamera() {
        writeLog("releaseCamera");
        synchronized (mSync) {
            try {
                if (mUVCCamera != null) {
                    mUVCCamera.close();
                    mUVCCamera.destroy();
                    mUVCCamera = null;
                }
            }catch(Exception e) {
                e.getStackTrace();
                writeLog("releaseCamera Exception : "+e.getMessage());
            }
        }
    }

    public int getCurrentWidth() {
        return currentWidth;
    }

    public int getCurrentHeight() {
        return currentHeight;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setUSBDevice(UsbDevice d) {
        usbDevice = d;
    }

    public UsbDevice getUSBDevice() {
        return usbDevice;
    }

    public USBMonitor getUSBMonitor() {
        return mUSBMonitor;
    }

    /**
     * Filters attached devices with the rules in R.xml.device_filter; returns an empty list when
     * there is no monitor.
     */
    public List<UsbDevice> getDeviceList() {
        final List<DeviceFilter> filter = DeviceFilter.getDeviceFilters(context, R.xml.device_filter);
        List<UsbDevice> items = new ArrayList<>();

        if(mUSBMonitor != null)
            items = mUSBMonitor.getDeviceList(filter);

        return items;
    }

    /**
     * This and getSupportedResolutionSize dereference mUVCCamera, so both need a camera that has
     * already been opened.
     */
    public List<Size> getSupportedResolutionSizeList() {
        return mUVCCamera.getSupportedSizeList();
    }

    /**
     * Scans the camera's list in order and returns the first entry whose width or whose height
     * equals the request. For example, a 1920x1080 request returns a listed 1920x1200 if it comes
     * before 1920x1080.
     */
    public Size getSupportedResolutionSize(int width, int height) {
        List<Size> lSize = mUVCCamera.getSupportedSizeList();
        for(int index = 0; index < lSize.size(); index++) {
            Size s = lSize.get(index);
            writeLog("getSupportedResolutionSize width : " + s.width +", height : " + s.height);
            // Matching either dimension is enough; the other dimension may differ.
            if (s.width == width || s.height == height) {
                return s;
            }
        }
        // Fallback when nothing matches, including when the list is empty; the last two arguments
        // give a 640 by 480 size.
        return new Size(0, 0, 0, 640, 480);
    }

    /**
     * Private, so instances come only from getInstance. The monitor is created here but is
     * registered only through resister, usbPrepareSender or onAttach.
     */
    private UVCCapturer(Context context) {
        this.context = context;

        mUSBMonitor = new USBMonitor(this.context, mOnDeviceConnectListener);
    }

    /**
     * Resets the per-session timing counters and marks the capturer running; it always returns 0.
     * It runs before startCapturer so that the first frame finds lastCapturedTime 0 and gets
     * timestamp 0.
     */
    private int configure() {
        int cameraId = 0;

        timeStamp = 0;
        startCapturedTime = System.currentTimeMillis();
        startCaptureCount = 0;

        cameraId = this.cameraId;

        try {

            isRunning = true;
            lastCapturedTime = 0;
            currentCameraID = cameraId;

        } catch (Exception E) {
            E.printStackTrace();
        }

        return 0;
    }

    /**
     * Binds the preview for a camera that is already connected, choosing the overlay or the
     * activity view the same way onConnect does. If the camera is not connected yet, at most the
     * overlay is created here, and onConnect starts the preview once the camera opens.
     * Synchronized with stop on this instance.
     */
    private synchronized void startCapturer(){
        DLog.log(TAG, "&&&&&&&&&&&&&&&&&&&&&&&& UVCCaptruer11 startCapturer mUVCCamera : " + mUVCCamera);
        try {
            if(surfaceViewAlone == null) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        surfaceViewAlone = new SurfaceView(context);

                        final WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
                        final WindowManager.LayoutParams params;
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                            params = new WindowManager.LayoutParams(1,  1, WindowManager.LayoutParams.TYPE_PHONE,   WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH|WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
                        } else {
                            params = new WindowManager.LayoutParams(1,  1, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH|WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
                        }
                        SurfaceHolder surfaceHolder = surfaceViewAlone.getHolder();
                        surfaceViewAlone.setZOrderOnTop(true);
                        surfaceHolder.setFormat(PixelFormat.TRANSPARENT);

                        surfaceHolder.addCallback(new SurfaceHolder.Callback() {
                            @Override
                            public void surfaceCreated(SurfaceHolder holder) {
                                DLog.log(TAG, "Recording surfaceCreated");

                                // The preview starts only if, when the surface appears, a camera
                                // is open, the device is connected and no activity view has taken
                                // over.
                                if (surfaceViewFromActivity == null && isUSBDeviceConnected && mUVCCamera != null) {
                                    try {
                                        mUVCCamera.setPreviewDisplay(holder);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    mUVCCamera.startPreview();
                                }
                            }

                            @Override
                            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                                DLog.log(TAG, "Recording surfaceChanged");
                            }

                            @Override
                            public void surfaceDestroyed(SurfaceHolder holder) {
                                DLog.log(TAG, "Recording surfaceDestroyed");
                            }

                        });

                        windowManager.addView(surfaceViewAlone, params);

                    }
                }, 0);
            }else if (surfaceViewFromActivity == null && surfaceViewAlone != null && isUSBDeviceConnected ) {
                // The overlay exists and there is no activity view, so the open camera is rebound
                // to the overlay.
                if(mUVCCamera != null) {
                    try {
                        mUVCCamera.setFrameCallback(mIFrameCallback, 4);
                        mUVCCamera.setPreviewDisplay(surfaceViewAlone.getHolder());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mUVCCamera.startPreview();
                }
            }

            DLog.log(TAG, "&&&&&&&&&&&&&&&&&&&&&&&& UVCCaptruer11 startCapturer surfaceViewFromActivity : " + surfaceViewFromActivity);
            // With an activity view present, the preview always goes to that view.
            if (surfaceViewFromActivity != null && isUSBDeviceConnected) {
                if(mUVCCamera != null) {
                    mUVCCamera.setPreviewDisplay(surfaceViewFromActivity.getHolder());
                    mUVCCamera.setFrameCallback(mIFrameCallback, 4);
                    mUVCCamera.startPreview();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isRunning() {
        return isRunning;
    }

    /**
     * Registers the recording consumer and stores the capture settings. Capture is configured and
     * started only if neither the share nor the picture consumer is registered; otherwise the
     * running camera also starts feeding this delegate. The settings are overwritten either way,
     * so fps and sampleRate take effect in onFrame at once, and width and height apply at the next
     * onConnect.
     */
    public void startForVideoRecord(int cameraId, SurfaceView fromActivity, int width, int height, float fps, int sampleRate, int rotation, int cameraRotation, final VideoCapturer.VideoCaptureDelegate d) {
        boolean doStart = false;

        this.cameraId = cameraId;
        this.surfaceViewFromActivity = fromActivity;
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.sampleRate = sampleRate;
        this.fileRotation = rotation;
        this.previewRotation = cameraRotation;

        // The delegate swap and the decision to start happen together under syncObject, so
        // concurrent start and stop calls see each other's registrations.
        synchronized ( syncObject) {
            delgateVideoRecord = d;
            if (delgateVideoShare == null && delgateVideoPicture == null) {
                doStart = true;
            };
        }

        if(doStart) {
            configure();
            startCapturer();

        }
    }

    /**
     * Same flow as startForVideoRecord, for the sharing consumer.
     */
    public void startForVideoShare(int cameraId, SurfaceView fromActivity, int width, int height, float fps, int sampleRate, int rotation, int cameraRotation, final VideoCapturer.VideoCaptureDelegate d) {
        boolean doStart = false;

        this.cameraId = cameraId;
        this.surfaceViewFromActivity = fromActivity;
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.sampleRate = sampleRate;
        this.fileRotation = rotation;
        this.previewRotation = cameraRotation;

        synchronized ( syncObject) {
            delgateVideoShare = d;
            if (delgateVideoRecord == null && delgateVideoPicture == null) {
                doStart = true;
            };
        }

        if(doStart) {
            configure();
            startCapturer();
        }
    }

    /**
     * Unlike the other two starts, this one applies its settings only when it starts capture
     * itself. A picture consumer that joins a running session therefore keeps the current size,
     * rate and view.
     */
    public void startForVideoPicture(int cameraId, SurfaceView fromActivity, int width, int height, float fps, int sampleRate, int rotation, int cameraRotation, final VideoCapturer.VideoCaptureDelegate d) {
        boolean doStart = false;

        synchronized ( syncObject) {
            delgateVideoPicture = d;
            if ( delgateVideoRecord == null &&  delgateVideoShare == null ) {
                doStart = true;
            };
        }

        if(doStart) {
            this.cameraId = cameraId;
            this.surfaceViewFromActivity = fromActivity;
            this.width = width;
            this.height = height;
            this.fps = fps;
            this.sampleRate = sampleRate;
            this.fileRotation = rotation;
            this.previewRotation = cameraRotation;
            // Clearing the old frame means takePicture hands the delegate null until a new frame
            // has been forwarded.
            lastFrameQ = null;
            configure();
            startCapturer();
        }
    }

    public void setPreviewRotation(int rotation) {
    }

    /**
     * Moves the running preview between the activity view and the overlay: passing null leaves an
     * activity view, and passing a view moves onto it. Any other combination, or no connected
     * device, changes nothing. The preview is stopped before the display is swapped, and the frame
     * callback is set again.
     */
    public void restartCamera(SurfaceView fromActivity) {
        DLog.log(TAG, "&&&&&&&&&&&&&&&&&&&&&&&& UVCCaptruer11 restartCamera isUSBDeviceConnected : " + isUSBDeviceConnected);
        if(isUSBDeviceConnected) {

            if(surfaceViewFromActivity != null && fromActivity == null){
                DLog.log(TAG, "&&&&&&&&&&&&&&&&&&&&&&&& UVCCaptruer11 restartCamera mUVCCamera11 : " + mUVCCamera);
                if (mUVCCamera != null) {
                    try {
                        mUVCCamera.stopPreview();
                        mUVCCamera.setPreviewDisplay(surfaceViewAlone.getHolder());
                        mUVCCamera.setFrameCallback(mIFrameCallback, 4);
                        mUVCCamera.startPreview();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Recorded after the swap, so later startCapturer and onConnect runs choose the
                // overlay.
                surfaceViewFromActivity = null;

            }else if(surfaceViewFromActivity == null && fromActivity != null){
                DLog.log(TAG, "&&&&&&&&&&&&&&&&&&&&&&&& UVCCaptruer11 restartCamera mUVCCamera22 : " + mUVCCamera);
                if (mUVCCamera != null) {
                    try {
                        mUVCCamera.stopPreview();
                        mUVCCamera.setPreviewDisplay(fromActivity.getHolder());
                        mUVCCamera.setFrameCallback(mIFrameCallback, 4);
                        mUVCCamera.startPreview();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                surfaceViewFromActivity = fromActivity;
            }
        }

    }

    /**
     * Removes the recording consumer; the camera is stopped only when no other consumer remains
     * registered.
     */
    public void stopForVideoRecord() {
        boolean doStop = false;
        synchronized ( syncObject ) {
            delgateVideoRecord = null;
            if (delgateVideoShare == null && delgateVideoPicture == null) {
                doStop = true;
            }
        }
        if(doStop) {
            stop();
        }
    }

    /**
     * Removes the sharing consumer; the camera is stopped only when recording and picture are both
     * unregistered.
     */
    public void stopForVideoShare() {
        boolean doStop = false;
        synchronized ( syncObject ) {
            delgateVideoShare = null;
            if (delgateVideoRecord == null && delgateVideoPicture == null) {
                doStop = true;
            }
        }
        if(doStop) {
            stop();
        }
    }

    /**
     * Removes the picture consumer; the camera is stopped only when recording and sharing are both
     * unregistered.
     */
    public void stopForVideoPicture() {
        boolean doStop = false;
        synchronized ( syncObject ) {
            delgateVideoPicture = null;
            if (delgateVideoRecord == null && delgateVideoShare == null ) {
                doStop = true;
            }
        }
        if(doStop) {
            stop();
        }
    }

    /**
     * Per-frame path from the camera library. It drops frames that arrive faster than fps allows,
     * copies the buffer, wraps it with a timestamp and the current size, keeps it for takePicture,
     * then calls each registered delegate.
     */
    protected final IFrameCallback mIFrameCallback = new IFrameCallback() {
        @Override
        public void onFrame(final ByteBuffer frame) {
            DLog.log(TAG, "UVCCamera IFrameCallback onFrame videoChannel=" + mUVCCamera);
            try {
                long newCapturedTime = System.currentTimeMillis();
                // Example: at fps 30 the gate is 1000 / 30 - 10 ≈ 23.3 ms, so a frame arriving
                // less than that after the last forwarded one is dropped. The 10 ms slack lets
                // frames that arrive slightly early still pass. The first frame after configure
                // always passes, because lastCapturedTime is 0.
                if ( fps != 0 && (newCapturedTime - lastCapturedTime) >=  (1000f / fps - 10) && isRunning ) {

                    startCaptureCount++;
                    // Example: with sampleRate 90000 and frames 33 ms apart, each forwarded frame
                    // advances timeStamp by 33 * 90 = 2970.
                    if ( lastCapturedTime == 0 ) {
                        timeStamp = 0;
                    } else {
                        timeStamp += (newCapturedTime - lastCapturedTime) * ( sampleRate / 1000 );
                    }

                    int[] rectSize = new int[]{currentWidth, currentHeight};

                    int frameLength = frame.remaining();
                    // Copied into a new array so the element holds its own bytes; reading moves
                    // the buffer's position to its limit.
                    byte[] frameArray = new byte[frameLength];
                    frame.get(frameArray); // 카메라로부터 얻은 byte정보를 배열에 담아둠.

                    DLog.log(TAG, "UVCCapturer buff.length="+frameArray.length);
                    QueueElement element = new QueueElement(frameArray, frameArray.length, 1, timeStamp, rectSize);
                    // Latest forwarded frame, which takePicture encodes.
                    lastFrameQ = element;

                    VideoCaptureDelegate localDelgateVideoRecord = null;
                    VideoCaptureDelegate localDelgateVideoShare = null;
                    VideoCaptureDelegate localDelgateVideoPicture = null;
                    // The delegates are copied under syncObject and called outside it. A slow
                    // consumer therefore does not hold up start and stop calls, and a concurrent
                    // stop cannot null a reference between the check and the call.
                    synchronized ( syncObject ) {
                        localDelgateVideoRecord = delgateVideoRecord;
                        localDelgateVideoShare = delgateVideoShare;
                        localDelgateVideoPicture = delgateVideoPicture;
                    }

                    if (localDelgateVideoRecord != null) {
                        localDelgateVideoRecord.onVideoCapturedData(element);
                    }
                    if (localDelgateVideoShare != null) {
                        localDelgateVideoShare.onVideoCapturedData(element);
                    }
                    if (localDelgateVideoPicture != null) {
                        localDelgateVideoPicture.onVideoCapturedData(element);
                    }

                    // Updated only for forwarded frames, so dropped frames do not move the rate
                    // gate.
                    lastCapturedTime = newCapturedTime;

                }

            }catch(Exception e)
            {
                // Exceptions thrown by a delegate also end up here and are written to the app log;
                // in that case lastCapturedTime is not advanced for the frame.
                writeLog("appendData Exception2");
                WriteLogging.getInstance(context).writeLog("APP", "UVCCamera,onFrame,Exception,"+e.getMessage());
            }
        }
    };

    /**
     * Marks the capturer stopped immediately, so onFrame forwards nothing more, and releases the
     * camera on a new thread so the caller is not blocked. It returns 0 before the release has
     * finished.
     */
    private synchronized int stop() {

        isRunning = false;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                DLog.log(TAG, "&&&&&&&&&&&&&&&&&&&&&&&& UVCCaptruer22 stop camera : " + mUVCCamera);
                if (mUVCCamera != null) {
                    releaseCamera();
                }
                mUVCCamera = null;
                DLog.log(TAG, "&&&&&&&&&&&&&&&&&&&&&&&& UVCCaptruer33 stop camera : " + mUVCCamera);
                timeStamp = 0;
                DLog.log(TAG, "UVCCaptruer stop thread end");
            }
        });
        thread.start();
        DLog.log(TAG, "UVCCaptruer stop end");
        return 0;
    }

    /**
     * Encodes the last forwarded frame as a JPEG at quality 100, reading its bytes as NV21 at the
     * current size, and passes the result to the picture delegate. When no frame is stored or
     * encoding throws, the delegate receives null.
     */
    public void takePicture() {
        byte[] picture = null;
        try {
            DLog.log(TAG, "UVCCapturer takePicture <=====================");
            if ( lastFrameQ != null ) {

                int width = currentWidth;
                int height =currentHeight;

                Rect rect = new Rect(0, 0, width, height);
                YuvImage yuvImg = new YuvImage(lastFrameQ.buffer, ImageFormat.NV21, width, height, null);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                yuvImg.compressToJpeg(rect, 100, bos);

                picture = bos.toByteArray();
            }
        }catch(Exception e) {
            e.printStackTrace();
            DLog.log(TAG, "UVCCapturer takePicture 22 <====================="+e.getMessage());
        }

        VideoCaptureDelegate localDelgateVideoPicture = null;
        synchronized ( syncObject ) {
            localDelgateVideoPicture = delgateVideoPicture;
        }
        DLog.log(TAG, "UVCCapturer takePicture localDelgateVideoPicture="+localDelgateVideoPicture);
        if (localDelgateVideoPicture != null) {
            localDelgateVideoPicture.onJpegData(picture);
        }
    }

    /**
     * Package-private; startForVideoPicture clears it when it starts capture.
     */
    QueueElement lastFrameQ = null;
    /**
     * Guards the three delegate fields and the start and stop decisions based on them.
     */
    private Object syncObject = new Object();

    /**
     * One slot per consumer; capture keeps running as long as any slot is non-null.
     */
    private VideoCaptureDelegate delgateVideoRecord = null;
    private VideoCaptureDelegate delgateVideoShare = null;
    private VideoCaptureDelegate delgateVideoPicture = null;

    /**
     * Prepares USB access while capture is not running: it picks the first filtered device if none
     * is stored, registers the monitor if no device is connected, then asks for permission through
     * handler. All of this runs under mSync.
     */
    public void usbPrepareSender(){
        if(!isRunning) {
            synchronized (mSync) {
                try {
                    // With no matching device, usbDevice keeps its current value.
                    if(usbDevice == null && getDeviceList().size() > 0) {
                        usbDevice = getDeviceList().get(0);
                        writeLog("usbPrepareSender usbDevice ="+usbDevice);
                    }

                    writeLog("usbPrepareSender");
                    resister();
                    // ### 퍼미션 요청
                    handler.sendEmptyMessage(0);
                }catch (Exception e) {
                    e.getStackTrace();
                }
            }
        }
    }

    /**
     * Registers the monitor only while no device is connected.
     */
    public void resister() {
        if (!isUSBDeviceConnected)
            mUSBMonitor.register();
        writeLog("resister");
    }

    /**
     * Unregisters regardless of connection state.
     */
    public void unresister()
    {
        mUSBMonitor.unregister();
        writeLog("unresister");
    }

    // ### 권한요청 핸들러
    private Handler handler = new Handler() {
        // handler is built with the no-argument constructor, so it runs on the looper of the
        // thread that created this instance. Every message, whatever its contents, requests
        // permission for the usbDevice stored at the time it is handled.
        @Override
        public void handleMessage(Message msg) {
            mUSBMonitor.requestPermission(usbDevice);
            super.handleMessage(msg);
        }
    };

    /**
     * All internal logging goes through DLog under this class's tag.
     */
    public void writeLog(String message) {
        DLog.log(TAG, message);
    }
}
