/*
 * Stand-in for com.serenegiant.usb.Size of the USB UVC camera library (not served): a preview size a
 * camera offers. The callers build it as new Size(0, 0, 0, width, height) and read width and height.
 */
package com.serenegiant.usb;

public class Size {
    public int width;
    public int height;

    /**
     * type, frameType and index are dropped here; the library's Size keeps them as fields.
     */
    public Size(int type, int frameType, int index, int width, int height) {
        this.width = width;
        this.height = height;
    }
}
