/*
 * Feeds camera frames to a video-share consumer through the IVideoShareManager interface. start
 * only stores rotations, picks fps from the quality preference and asks the built-in capturer for
 * a resolution. startVSM then opens a USB or built-in camera, which calls onVideoCapturedData for
 * each frame. Each frame is stamped and put on videoQ, a queue of at most five entries guarded by
 * lock, and SendThread drains that queue to the handler given to setVSMEventHandler. stopVSM stops
 * capture and the thread and empties the queue.
 */
package com.lorletra.proptt.upload.media;

import android.content.Context;
import android.view.SurfaceView;

import com.lorletra.proptt.upload.data.PTTPreferences;
import com.lorletra.proptt.upload.data.QueueElement;
import com.lorletra.propttsdk.utils.DLog;
import com.lorletra.propttsdk.api.IVideoShareManager;
import com.lorletra.propttsdk.events.IVideoShareManagerEvent;

import java.util.Vector;

public class VideoShareManager extends IVideoShareManager implements VideoCapturer.VideoCaptureDelegate {
    private static final String TAG = "VideoShareManager";
    /**
     * Only start changes it, to 3, so stopVSM can stop capture only after start has run at least
     * once.
     */
    private int state = 1;
    private static VideoShareManager instance = null;
    protected PTTPreferences preferences = null;
    /**
     * True between startVSM and stopVSM; stopVSM needs it to stop the capturer.
     */
    private boolean isVideoShareStarted = false;

    boolean bIsUVCCapturerAvailable = false;

    public static VideoShareManager getInstance(Context context) {
        if (instance == null) {
            instance = new VideoShareManager(context);
        }
        return instance;
    }

    private long timestamp = 0;
    /**
     * Wall-clock time in ms of the last frame; start and startVSM set it to the current time, so
     * the first frame does not get timestamp 0.
     */
    long lastCapturedTime = 0;
    private int width = 1920;
    private int height = 1080;
    private int fileRotation = 90;
    private int previewRotation = 90;
    private float fps = 30;
    /**
     * Gives 90 ticks per millisecond for frame timestamps.
     */
    private int sampleRate = 90000;
    private SurfaceView surfaceView = null;
    private Context context = null;
    private VideoShareManager(Context context) {
        this.context = context;
        preferences = PTTPreferences.getInstance(context);
    }

    public void setSurfaceView(SurfaceView surfaceView) {
        this.surfaceView = surfaceView;
    }

    /**
     * Forwarded only after start and with a surface set, to the capturer chosen by the last
     * startVSM.
     */
    public void setPreviewRotation(int rotation) {
        if (state == 3 && surfaceView != null) {
            if (bIsUVCCapturerAvailable) {
                UVCCapturer.getInstance(context).setPreviewRotation(rotation);
            } else {
                VideoCapturer.getInstance(context).setPreviewRotation(rotation);
            }
        }
    }

    /**
     * Captures nothing. It sets state to 3 and fps to 30, 20 or 10 for high, medium or low
     * quality, leaving fps unchanged for any other value. When detectResolution succeeds, the
     * capturer's size replaces 1920×1080, and the size getters report it.
     */
    public void start(int fileRotation, int previewRotation) {
        this.fileRotation = fileRotation;
        this.previewRotation = previewRotation;

        // Setting Video quality
        if (preferences.getVideoQuality() == PTTPreferences.VideoQuality.QUALITY_HIGH) {
            fps = 30;
        } else if (preferences.getVideoQuality() == PTTPreferences.VideoQuality.QUALITY_MEDIUM) {
            fps = 20;
        } else if (preferences.getVideoQuality() == PTTPreferences.VideoQuality.QUALITY_LOW) {
            fps = 10;
        }

        state = 3;
        timestamp = 0;
        lastCapturedTime = System.currentTimeMillis();

        int cameraType = 0;
        if (preferences.getVideoCameraType() == PTTPreferences.CameraType.FRONT_CAMERA) {
            cameraType = 1;
        }

        boolean bRet = VideoCapturer.getInstance(context).detectResolution(cameraType, width, height);
        if (bRet) {
            width = VideoCapturer.getInstance(context).getCurrentWidth();
            height = VideoCapturer.getInstance(context).getCurrentHeight();
        }

        DLog.log(TAG, "start **************** after startForVideoShare");
    }

    public void restartCamera(SurfaceView surfaceView) {
        this.surfaceView = surfaceView;

        DLog.log(TAG, "&&&&&&&&&&&&&&&&&&&&&&&& restartCamera "
                + "bIsUVCCapturerAvailable : " + bIsUVCCapturerAvailable );
        if (bIsUVCCapturerAvailable) {
            UVCCapturer.getInstance(context).restartCamera(surfaceView);
        } else {
            VideoCapturer.getInstance(context).restartCamera(surfaceView);
        }
    }
    /**
     * Only clears the timestamp; capture and the send thread keep running until stopVSM.
     */
    public void stop() {
        DLog.log(TAG, "stop ************** isVideoShareStarted : " + isVideoShareStarted );

        try {
            timestamp = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onVideoCaptureError(int errorCode) {

    }

    @Override
    public void onVideoCaptureStarted() {

    }

    @Override
    public void onVideoCapturedData(QueueElement element) {
        // startVSM set lastCapturedTime to its start time, so a first frame arriving 50 ms later
        // is stamped 50 × 90 = 4500.
        long capturedAt = System.currentTimeMillis();
        if (lastCapturedTime == 0)
            timestamp = 0;
        else
            timestamp += (capturedAt - lastCapturedTime) * (sampleRate / 1000);

        // The new element holds a reference to the capturer's byte array instead of a copy.
        QueueElement qe = new QueueElement();
        qe.buffer = element.buffer;
        qe.bufferLen = element.bufferLen;
        qe.timeStamp = timestamp;

        synchronized (lock) {
            videoQ.add(qe);
            // Past five entries the oldest frame is removed, so the queue stays bounded and a slow
            // consumer gets recent frames.
            if (videoQ.size() > 5) { // 큐에 데이터가 몇개 이상 쌓여있으면
                videoQ.removeElementAt(0); // 그냥 오래된 것 부터 버리자.
            }
        }

        lastCapturedTime = capturedAt;
    }

    @Override
    public void onJpegData(byte[] data) {

    }

    /**
     * Returns 0 and uses none of its arguments.
     */
    @Override
    public int writeVSMVideo(byte[] buffer, int size, long timestamp) {
        return 0;
    }

    @Override
    public int writeVSMAudio(byte[] buffer, int size, long timestamp) {
        return 0;
    }

    @Override
    public int isVSMInitialized() {
        // Always reports itself as initialised.
        return 1;
    }

    @Override
    public VSMType getVSMType() {
        return VSMType.Capturer;
    }

    @Override
    public int setVSMEventHandler(IVideoShareManagerEvent evtVSM) {
        DLog.log(TAG, "setVSMEventHandler iVideoShareManagerEvent=" + evtVSM);
        // SendThread reads this handler for every frame; with none set, frames are taken off the
        // queue and dropped.
        this.evtVSM = evtVSM;
        return 0;
    }

    @Override
    public int getVSMVideoHeigh() {
        return height;
    }

    @Override
    public int getVSMVideoWidth() {
        return width;
    }

    @Override
    public int getVSMVideoFPS() {
        return (int)fps;
    }

    @Override
    public int getVSMVideoFormat() {
        return 0;
    }

    @Override
    public int getVSMAudioChannelCount() {
        return 0;
    }

    @Override
    public int getVSMAudioSampleRate() {
        return 0;
    }

    @Override
    public int getVSMAudioBitsPerSample() {
        return 0;
    }

    @Override
    public int getVSMAudioFormat() {
        return 0;
    }

    /**
     * Resets the clock, picks the USB or built-in camera by the same rule as
     * VideoRecordManager.start and starts capture at the size found by start. It then empties the
     * queue and starts a new SendThread.
     */
    @Override
    public int startVSM() {
        timestamp = 0;
        lastCapturedTime = System.currentTimeMillis();

        bIsUVCCapturerAvailable = false;
        if (preferences.isUseUSBCamera()) {

            if (UVCCapturer.getInstance(context).getUSBDevice() != null) {
                if (UVCCapturer.getInstance(context).getDeviceList().size() > 0) {
                    if (UVCCapturer.getInstance(context).getUSBMonitor() == null || UVCCapturer.getInstance(context).getUSBMonitor().hasPermission(UVCCapturer.getInstance(context).getUSBDevice())) {
                        bIsUVCCapturerAvailable = true;
                        UVCCapturer.getInstance(context).usbPrepareSender();
                    } else {
                        bIsUVCCapturerAvailable = true;
                        UVCCapturer.getInstance(context).usbPrepareSender();
                    }
                }
            } else if (UVCCapturer.getInstance(context).getUSBMonitor() != null && !UVCCapturer.getInstance(context).getUSBMonitor().hasPermission(UVCCapturer.getInstance(context).getUSBDevice())) {
                if (UVCCapturer.getInstance(context).getDeviceList().size() > 0) {
                    UVCCapturer.getInstance(context).setUSBDevice(UVCCapturer.getInstance(context).getDeviceList().get(0));
                    bIsUVCCapturerAvailable = true;
                    UVCCapturer.getInstance(context).usbPrepareSender();
                }
            }
        }

        // UVC capture is started with camera type 1; the built-in capturer gets 1 for the front
        // camera and 0 otherwise.
        if (bIsUVCCapturerAvailable) {
            UVCCapturer.getInstance(context).startForVideoShare(1, surfaceView, width, height, fps,
                    sampleRate, fileRotation, previewRotation, VideoShareManager.this);
        } else {
            int cameraType = 0;
            if (preferences.getVideoCameraType() == PTTPreferences.CameraType.FRONT_CAMERA) {
                cameraType = 1;
            }

            VideoCapturer.getInstance(context).startForVideoShare(cameraType, surfaceView, width, height, fps,
                    sampleRate, fileRotation, previewRotation, VideoShareManager.this);
        }

        isVideoShareStarted = true;

        // Emptied before the new thread starts, so frames queued before this point are not sent.
        synchronized (lock) {
            videoQ.removeAllElements();
        }

        sendThread = new SendThread();
        sendThread.startThread();

        return 0;
    }

    @Override
    public int stopVSM() {
        DLog.log(TAG, "************** stopVSM isVideoShareStarted : " + isVideoShareStarted + " state : " + state);

        timestamp = 0;
        // Capture is stopped only if startVSM ran and start has set state to 3.
        if (isVideoShareStarted && state == 3) {
            if (bIsUVCCapturerAvailable) {
                UVCCapturer.getInstance(context).stopForVideoShare();
            } else {
                VideoCapturer.getInstance(context).stopForVideoShare();
            }
        }

        isVideoShareStarted = false;
        // stopThread signals the thread but does not join it, so it may finish its current frame
        // after this returns.
        if (sendThread != null) {
            sendThread.stopThread();
            sendThread = null;
        }

        synchronized (lock) {
            videoQ.removeAllElements();
        }

        return 0;
    }

    /**
     * Polls videoQ: it takes the oldest frame under lock, hands it to evtVSM outside the lock so
     * capture is not held up, and sleeps 20 ms when the queue is empty.
     */
    class SendThread extends Thread {
        boolean bStop = false;

        void startThread() {
            start();
        }

        void stopThread() {
            // The flag ends the loop even when the interrupt lands in sleep and run's catch
            // swallows the exception.
            bStop = true;
            interrupt(); // 혹시 잠자면 깨운다.
        }

        public void run() {
            while (bStop == false && !Thread.interrupted()) {
                try {
                    QueueElement element = null;

                    synchronized (lock) {
                        if (!videoQ.isEmpty()) {
                            element = videoQ.firstElement();
                            videoQ.removeElementAt(0);
                        }
                    }

                    if (element == null) {
                        Thread.sleep(20);
                        continue;
                    }

                    if (evtVSM != null) {
                        evtVSM.onReadVSMVideo(VideoShareManager.this, element.buffer, element.bufferLen, element.timeStamp);
                    }

                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Shared by the capture callback, startVSM, stopVSM and SendThread; every access takes lock.
     */
    Vector<QueueElement> videoQ = new Vector<QueueElement>();
    Object lock = new Object();
    SendThread sendThread = null;
}
