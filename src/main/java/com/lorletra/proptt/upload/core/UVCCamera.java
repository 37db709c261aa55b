/*
 * Manages one USB video camera for preview. setmUSBMonitor builds a USB monitor whose attach,
 * connect and detach events go to mOnDeviceConnectListener. usbPrepareSender then picks a device,
 * registers the monitor and stores the SurfaceView to draw on. On connect, a worker thread opens
 * the camera, picks a preview size and frame format, and starts a preview whose frames also reach
 * mIFrameCallback. The open camera is swapped under the mSync lock, and releaseCamera closes it
 * and the preview surface; the connect thread reads the view stored by usbPrepareSender, so that
 * call must come first.
 */
package com.lorletra.proptt.upload.core;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Message;
import android.view.Surface;
import android.view.SurfaceView;
import android.widget.Toast;

import com.lorletra.proptt.upload.R;
import com.lorletra.proptt.upload.data.PTTPreferences;
import com.lorletra.proptt.upload.data.PTTRepository;
import com.serenegiant.usb.DeviceFilter;
import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.USBMonitor;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class UVCCamera {
    protected static UVCCamera instance;
    protected Context context;
    public final String TAG = getClass().getSimpleName();

    private PTTPreferences preferences;
    private PTTRepository repository;

    public USBMonitor mUSBMonitor;
    private UsbDevice usbDevice = null;
    protected com.serenegiant.usb.UVCCamera mUVCCamera;
    /**
     * Lock taken by usbPrepareSender, releaseCamera and the connect thread when it publishes a
     * newly opened camera.
     */
    protected final Object mSync = new Object();

    protected SurfaceView mUVCCameraView;
    /**
     * Taken from mUVCCameraView when a preview starts; released and cleared by releaseCamera and
     * again before each new preview.
     */
    protected Surface mPreviewSurface;

    protected boolean isVideoShareActivity = false;

    protected UVCCamera(Context context) {
        preferences = PTTPreferences.getInstance(context);
        repository = PTTRepository.getInstance(context);
        this.context = context;
    }

    /**
     * Returns the one shared instance, creating it on the first call; later calls ignore their
     * Context, so only setContext changes the stored one.
     */
    public static UVCCamera getInstance(Context context) {
        if (instance == null) {
            instance = new UVCCamera(context);
        }

        return instance;
    }

    /**
     * Matches attached devices against the filters in the device_filter XML resource; returns an
     * empty list while setmUSBMonitor has not yet been called.
     */
    public List<UsbDevice> getDeviceList() {
        List<DeviceFilter> deviceFilters = DeviceFilter.getDeviceFilters(context, R.xml.device_filter);
        List<UsbDevice> deviceList = new ArrayList<>();
        if (mUSBMonitor != null) {
            deviceList = mUSBMonitor.getDeviceList(deviceFilters);
        }
        return deviceList;
    }

    public com.serenegiant.usb.UVCCamera getUSBCamera() {
        return mUVCCamera;
    }

    /**
     * Wires the monitor to mOnDeviceConnectListener; must run before usbPrepareSender, resister or
     * unresister, all of which dereference mUSBMonitor.
     */
    public void setmUSBMonitor(Context context) {
        mUSBMonitor = new USBMonitor(context, mOnDeviceConnectListener);
    }

    public USBMonitor getmUSBMonitor() {
        return mUSBMonitor;
    }

    public void setUSBDevice(UsbDevice usbDevice) {
        this.usbDevice = usbDevice;
    }

    public UsbDevice getUSBDevice() {
        return usbDevice;
    }

    /**
     * Needs an open camera, since mUVCCamera is null before a connect and after releaseCamera.
     */
    public List<Size> getSupportedResolutionSizeList(){
        return mUVCCamera.getSupportedSizeList();
    }

    /**
     * Returns the first size in the camera's list whose width or height equals the request, so one
     * matching side is enough. Example: asking for 1920x1080 against [1280x720, 1440x1080,
     * 1920x1080] returns 1440x1080, because its height matches first. When nothing matches, it
     * returns a new Size with width 640 and height 480.
     */
    public Size getSupportedResolutionSize(int width, int height){

        int targetWidth=width;

        List<Size> listSize = mUVCCamera.getSupportedSizeList();

        for(int i=0;i<listSize.size();i++){
            Size s = listSize.get(i);
            writeLog("getSupportedResolutionSize width : " + s.width + ", height : " + s.height);
            if(s.width == targetWidth || s.height == height){
                return s;
            }
        }

        return new Size(0, 0, 0, 640, 480);
    }

    /**
     * Asks the monitor for permission to use the stored usbDevice on every message, whatever its
     * contents.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            mUSBMonitor.requestPermission(usbDevice);
            super.handleMessage(msg);
        }
    };

    public SurfaceView getSurfaceView() {
        return mUVCCameraView;
    }

    /**
     * Under mSync, falls back to the first filtered device when none was set, then registers the
     * monitor so connect events flow, then keeps the view for the connect thread. Any exception,
     * including one from a missing monitor, is swallowed and leaves the view unset.
     */
    public void usbPrepareSender(SurfaceView surfaceView) {
        synchronized (mSync) {
            try {
                if (usbDevice == null) {
                    if (getDeviceList().size() > 0) {
                        usbDevice = getDeviceList().get(0);
                    }
                }

                resister();

                mUVCCameraView = surfaceView;
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    }

    public void destroy() {
        releaseCamera();
    }

    /**
     * Closes and then destroys the open camera and releases the preview surface, all under mSync;
     * each field is nulled afterwards, so a second call does nothing.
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
                if (mPreviewSurface != null) {
                    mPreviewSurface.release();
                    mPreviewSurface = null;
                }
            } catch (Exception e) {
                e.getStackTrace();
                writeLog("releaseCamera Exception : " + e.getMessage());
            }
        }
    }

    public final USBMonitor.OnDeviceConnectListener mOnDeviceConnectListener = new USBMonitor.OnDeviceConnectListener() {
        @Override
        public void onAttach(UsbDevice device) {
            writeLog("onAttach");
        }

        @Override
        public void onDettach(UsbDevice device) {
            writeLog("onDettach");

            // Only an open camera is released and reported with a toast; detaching a device that
            // was never opened just logs.
            if(mUVCCamera != null) {
                writeLog("mUVCCamera != null");
                releaseCamera();
                Toast.makeText(context, R.string.DisconnectedUSBCamera, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onConnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock, boolean createNew) {
            // Drops any camera from an earlier connection on the caller's thread before the new
            // one is opened.
            releaseCamera();

            // Opening, configuring and starting the preview run on a new thread so this callback
            // returns at once.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    writeLog("onConnect DeviceName:" + device.getDeviceName() + " VendorId:" + device.getVendorId() + " ProductId:" + device.getProductId());
                    writeLog("onConnect ProductName:" + device.getProductName());

                    com.serenegiant.usb.UVCCamera camera = new com.serenegiant.usb.UVCCamera();
                    // An open failure is logged and the unopened camera is discarded.
                    try {
                        camera.open(ctrlBlock);
                        writeLog("camera.open");
                    } catch (Exception e) {
                        writeLog("onConnect:" + e.getMessage());
                        e.printStackTrace();
                        camera.destroy();
                        return;
                    }

                    if (mPreviewSurface != null) {
                        mPreviewSurface.release();
                        mPreviewSurface = null;
                    }

                    // Published before the size lookup because getSupportedResolutionSize reads
                    // mUVCCamera rather than the local camera.
                    synchronized (mSync) {
                        mUVCCamera = camera;
                    }

                    writeLog("camera.setPreviewSize width=1920,height=1080");

                    Size size = getSupportedResolutionSize(1920, 1080);

                    writeLog("camera.setPreviewSize size.width="+size.width+",size.height="+size.height);

                    // For this vendor and product pair, the chosen size is overwritten in place
                    // with 640x512, and the first attempt below uses YUYV instead of MJPEG.
                    if (device.getVendorId() == 2507 && device.getProductId() == 16391) {
                        size.width = 640;
                        size.height = 512;
                        writeLog("camera.setPreviewSize device.getProductId()==16391 size.width="+size.width+",size.height="+size.height);
                    }

                    writeLog("camera.setPreviewSize size.width="+size.width+",size.height="+size.height);

                    try {
                        if (device.getVendorId() == 2507 && device.getProductId() == 16391) {
                            camera.setPreviewSize(size.width, size.height, com.serenegiant.usb.UVCCamera.FRAME_FORMAT_YUYV);
                            writeLog("camera.setPreviewSize com.serenegiant.usb.UVCCamera.FRAME_FORMAT_YUYV");
                        }else{
                            camera.setPreviewSize(size.width, size.height, com.serenegiant.usb.UVCCamera.FRAME_FORMAT_MJPEG);
                            writeLog("camera.setPreviewSize com.serenegiant.usb.UVCCamera.FRAME_FORMAT_MJPEG");
                        }
                    } catch (IllegalArgumentException e) {
                        writeLog("camera.setPreviewSize e=" + e.getMessage());

                        // After a rejected format, the same size is retried as YUYV and then as
                        // MJPEG. If all attempts fail, the camera is destroyed and the thread ends
                        // without a preview.
                        try {
                            camera.setPreviewSize(size.width, size.height, com.serenegiant.usb.UVCCamera.FRAME_FORMAT_YUYV);
                        } catch (IllegalArgumentException e1) {
                            writeLog("camera.setPreviewSize e1=" + e1.getMessage());
                            try {
                                camera.setPreviewSize(size.width, size.height, com.serenegiant.usb.UVCCamera.FRAME_FORMAT_MJPEG);
                            } catch (IllegalArgumentException e2) {
                                writeLog("IllegalArgumentException e2=" + e2.getMessage());
                                camera.destroy();
                                return;
                            }
                        }
                    }

                    // Reads the view stored by usbPrepareSender. The preview starts only when its
                    // holder yields a surface, with frames also sent to mIFrameCallback using the
                    // same second argument, 4, as setReFrameCallback.
                    mPreviewSurface = mUVCCameraView.getHolder().getSurface();
                    if (mPreviewSurface != null) {
                        camera.setPreviewDisplay(mPreviewSurface);
                        camera.setFrameCallback(mIFrameCallback, 4);
                        writeLog("startPreview start");

                        camera.startPreview();

                        writeLog("startPreview end");
                    }
                }
            }).start();
        }

        @Override
        public void onDisconnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock) {
            writeLog("onDisconnect");
        }

        @Override
        public void onCancel(UsbDevice device) {
            writeLog("onCancel");
        }
    };

    public void surfaceDestroyed() {
        writeLog("surfaceDestroyed");
    }

    /**
     * Starts USB event delivery to mOnDeviceConnectListener; needs setmUSBMonitor first.
     */
    public void resister() {
        mUSBMonitor.register();
        writeLog("resister");
    }

    /**
     * Stops USB event delivery from the monitor; needs setmUSBMonitor first.
     */
    public void unresister() {
        mUSBMonitor.unregister();
        writeLog("resister");
    }

    /**
     * Needs an open camera; the camera and preview surface stay allocated until releaseCamera.
     */
    public void stopPreview() {
        mUVCCamera.stopPreview();
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Has an empty body, so the writeLog calls throughout this class produce no output; only
     * failures in onFrame reach WriteLogging.
     */
    public void writeLog(String log) {
    }

    protected final IFrameCallback mIFrameCallback = new IFrameCallback() {
        @Override
        public void onFrame(final ByteBuffer frame) {
            try {
                // Copies the frame's remaining bytes into a new array, which moves the buffer's
                // position to its limit.
                int frameLength = frame.remaining();
                byte[] buf = new byte[frameLength];
                frame.get(buf);

                writeLog("appendData : " + buf);
            } catch (Exception e) {
                // Failures go to WriteLogging as type APP, which it writes only when development
                // logging is enabled.
                try{
                    writeLog("appendData Exception");
                    WriteLogging.getInstance(context).writeLog("APP", "UVCCamera,onFrame,Exception," + e.getMessage());
                } catch (Exception e2) {
                    writeLog("appendData Exception2");
                    WriteLogging.getInstance(context).writeLog("APP", "UVCCamera,onFrame,Exception," + e2.getMessage());
                }
            }
        }
    };

    /**
     * Reattaches mIFrameCallback to the open camera; needs mUVCCamera to be non-null.
     */
    public void setReFrameCallback() {
        mUVCCamera.setFrameCallback(mIFrameCallback, 4);
    }
}
