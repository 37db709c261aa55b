/*
 * Stand-in for com.serenegiant.usb.IFrameCallback of the USB UVC camera library (not served): the
 * callback through which the stand-in UVCCamera hands over each preview frame.
 */
package com.serenegiant.usb;

import java.nio.ByteBuffer;

public interface IFrameCallback {
    void onFrame(ByteBuffer frame);
}
