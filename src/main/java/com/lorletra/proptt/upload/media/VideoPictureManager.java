/*
 * Takes a single still picture from either a USB (UVC) camera or the device camera and saves it as
 * JPEG. start chooses the source, starts its picture capture with this object as delegate and arms
 * a one-shot flag. The first captured frame while state is 3 triggers takePicture. The JPEG
 * callback then writes the bytes to outPath, notifies PTTService and stops capture. stop also runs
 * on capture errors; it resets state to 1 and stops whichever source start chose.
 */
package com.lorletra.proptt.upload.media;

import android.content.Context;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.view.SurfaceView;

import com.lorletra.proptt.upload.data.PTTPreferences;
import com.lorletra.proptt.upload.data.PTTRepository;
import com.lorletra.proptt.upload.data.QueueElement;
import com.lorletra.proptt.upload.service.PTTService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class VideoPictureManager implements VideoCapturer.VideoCaptureDelegate {
    private static final String TAG = "VideoPictureManager";

    private Context context;
    protected PTTRepository repository;
    protected PTTPreferences preferences;

    /**
     * Frames are acted on only while this is 3, which start sets; stop returns it to 1.
     */
    private int state = 1;

    private int width = 1920;
    private int height = 1080;
    private int fileRotation = 90;
    private int previewRotation = 90;
    private String outPath;
    private float fps = 30.0f;
    private int keyInterval = 5;
    private int videoSampleRate = 90000;
    private int bitRate = 1024 * 1024;
    public static String ENCODER_TYPE_H264 = MediaFormat.MIMETYPE_VIDEO_AVC;
    private SurfaceView surfaceView = null;
    boolean bIsUVCCapturerAvailable = false;

    private static VideoPictureManager instance = null;
    /**
     * The context from the first call is kept for the life of the shared instance, and later
     * contexts are ignored.
     */
    public static VideoPictureManager getInstance(Context context) {
        if(instance == null) {
            instance = new VideoPictureManager(context);
        }
        return instance;
    }

    private VideoPictureManager(Context context) {
        this.context = context;
        repository = PTTRepository.getInstance(context);
        preferences = PTTPreferences.getInstance(context);
    }

    public void setSurfaceView(SurfaceView surfaceView) {
        this.surfaceView = surfaceView;
    }

    /**
     * start arms this flag and the first frame clears it, so each session triggers takePicture
     * once.
     */
    boolean bNeedToCallTakePictureOneTime = false;

    public void start(int fileRotation, int previewRotation, String outPath) {
        this.fileRotation = fileRotation;
        this.previewRotation = previewRotation;
        this.outPath = outPath;
        configure(outPath);

        state = 3;

        bNeedToCallTakePictureOneTime = true;

        bIsUVCCapturerAvailable = false;
        // The USB path is used only when the preference is on and a device is set or can be
        // picked; otherwise the built-in camera runs.
        if(preferences.isUseUSBCamera()) {
            UVCCapturer capturer = UVCCapturer.getInstance(context);
            if (capturer.getUSBDevice() != null) {
                if (capturer.getDeviceList().size() > 0) {
                    // Both branches mark the USB camera available and prepare its sender, so with
                    // a device set the outcome depends only on the device list being non-empty.
                    if (capturer.getUSBMonitor() != null && !capturer.getUSBMonitor().hasPermission(capturer.getUSBDevice())) {
                        bIsUVCCapturerAvailable = true;
                        // configure() has called yet.
                        capturer.usbPrepareSender();
                    } else {
                        bIsUVCCapturerAvailable = true;
                        // configure() has called yet.
                        capturer.usbPrepareSender();
                    }
                }
            } else if (capturer.getUSBMonitor() != null && !capturer.getUSBMonitor().hasPermission(capturer.getUSBDevice())) {
                if (capturer.getDeviceList().size() > 0) {
                    capturer.setUSBDevice(capturer.getDeviceList().get(0));
                    bIsUVCCapturerAvailable = true;
                    // configure() has called yet.
                    capturer.usbPrepareSender();
                }
            }
        }

        if(bIsUVCCapturerAvailable) {
            UVCCapturer.getInstance(context).startForVideoPicture(1, surfaceView, width, height, fps, videoSampleRate, fileRotation, previewRotation, this);
        } else {
            // Camera index 1 is used for the front camera preference and 0 for anything else.
            int cameraInt = 0;
            if(preferences.getVideoCameraType() == PTTPreferences.CameraType.FRONT_CAMERA) {
                cameraInt = 1;
            }
            VideoCapturer.getInstance(context).startForVideoPicture(cameraInt, surfaceView, width, height, fps, videoSampleRate, fileRotation, previewRotation, this);
        }

    }



    public void stop() {
        try {
            state = 1;

            // The source chosen by the last start decides which capturer is stopped.
            if(bIsUVCCapturerAvailable) {
                UVCCapturer.getInstance(context).stopForVideoPicture();
            } else {
                VideoCapturer.getInstance(context).stopForVideoPicture();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void configure(String path) {

    }

    @Override
    public void onVideoCaptureStarted() {
    }

    @Override
    public void onVideoCapturedData(QueueElement element) {
        if(state == 3) {
            if (state == 3 && bNeedToCallTakePictureOneTime) {
                bNeedToCallTakePictureOneTime = false;

                if(bIsUVCCapturerAvailable) {
                    UVCCapturer.getInstance(context).takePicture();
                } else {
                    // new Handler() binds to the calling thread's Looper, so this callback must
                    // arrive on a thread that has one. The built-in camera's shot is delayed 500
                    // ms; the USB shot is not.
                    new Handler().postDelayed( () -> {
                        VideoCapturer.getInstance(context).takePicture();
                    }, 500);
                }
            }
        }
    }

    @Override
    public void onJpegData(byte[] data) {
        // A write failure is only printed, so the service is still told the picture is done. Null
        // data skips both steps but still stops capture.
        if(data != null) {
            File outFile = new File(outPath);
            OutputStream os = null;
            try {
                os = new FileOutputStream(outFile);
                os.write(data);
                os.close();
            } catch (Exception e) {
                e.printStackTrace();
            }


            Intent intent = new Intent(context.getApplicationContext(), PTTService.class);
            intent.setAction("action.record.picture.done");
            intent.putExtra("file", outPath);
            // On Android O and later the service is started with startForegroundService, and the
            // repository is told so.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
                repository.setStartForegroundService(true);
            }
            else {
                context.startService(intent);
            }
        }
        // Capture stops after every JPEG callback, because one picture ends the session.
        stop();
    }

    @Override
    public void onVideoCaptureError(int code) {
        stop();
    }
}
