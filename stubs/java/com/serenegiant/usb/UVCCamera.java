/*
 * Stand-in for com.serenegiant.usb.UVCCamera of the USB UVC camera library (not served): a camera
 * opened on a USBMonitor connection offers the preview sizes its device was attached with; while
 * previewing, a thread delivers 30 frames a second of the set size through the IFrameCallback, as
 * YUV 4:2:0 semi-planar (width * height * 3 / 2 bytes, the layout the callers read) showing a
 * moving gradient. The preview display is not drawn on.
 */
package com.serenegiant.usb;

import android.view.Surface;
import android.view.SurfaceHolder;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UVCCamera {
    public static final int FRAME_FORMAT_YUYV = 0;
    public static final int FRAME_FORMAT_MJPEG = 1;

    private List<Size> sizes = new ArrayList<>();
    private int width, height;
    private IFrameCallback callback;
    private volatile Thread previewThread;

    public synchronized void open(USBMonitor.UsbControlBlock ctrlBlock) {
        sizes = USBMonitor.getSizes(ctrlBlock.device);
    }

    public synchronized List<Size> getSupportedSizeList() {
        return sizes;
    }

    /**
     * frameFormat is ignored here; the library asks the camera for that frame format.
     */
    public synchronized void setPreviewSize(int width, int height, int frameFormat) {
        for (Size s : sizes) {
            if (s.width == width && s.height == height) {
                this.width = width;
                this.height = height;
                return;
            }
        }
        throw new IllegalArgumentException("unsupported preview size " + width + "x" + height);
    }

    public void setPreviewDisplay(Surface surface) {
    }

    public void setPreviewDisplay(SurfaceHolder holder) {
    }

    /**
     * pixelFormat is ignored, so frames always arrive in the semi-planar YUV layout; the library
     * converts them to the requested format.
     */
    public synchronized void setFrameCallback(IFrameCallback callback, int pixelFormat) {
        this.callback = callback;
    }

    public synchronized void startPreview() {
        if (previewThread != null || width == 0) return;
        previewThread = new Thread(this::preview, "UVCCamera");
        previewThread.start();
    }

    public void stopPreview() {
        previewThread = null;
    }

    public void close() {
        stopPreview();
    }

    public synchronized void destroy() {
        stopPreview();
        callback = null;
    }

    private void preview() {
        int w, h;
        synchronized (this) {
            w = width;
            h = height;
        }
        byte[] yuv = new byte[w * h * 3 / 2];
        Arrays.fill(yuv, w * h, yuv.length, (byte) 128);
        ByteBuffer frame = ByteBuffer.allocateDirect(yuv.length);
        for (int n = 0; previewThread == Thread.currentThread(); n++) {
            for (int y = 0; y < h; y++) Arrays.fill(yuv, y * w, (y + 1) * w, (byte) (y + n * 4));
            IFrameCallback cb;
            synchronized (this) {
                cb = callback;
            }
            if (cb != null) {
                frame.clear();
                frame.put(yuv).flip();
                cb.onFrame(frame);
            }
            try {
                Thread.sleep(33);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
