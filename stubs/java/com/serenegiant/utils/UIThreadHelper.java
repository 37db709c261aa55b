/*
 * Stand-in for com.serenegiant.utils.UIThreadHelper of the USB UVC camera library (not served): runs
 * a task on the main (UI) thread.
 */
package com.serenegiant.utils;

import android.os.Handler;
import android.os.Looper;

public final class UIThreadHelper {
    /**
     * Always posts, even when called on the main thread, where the library runs the task at once.
     */
    public static void runOnUiThread(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
