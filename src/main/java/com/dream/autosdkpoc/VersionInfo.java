package com.dream.autosdkpoc;

import android.util.Log;

/**
 * This class used to show SDK Version.
 */
public class VersionInfo {
    
    private static final String TAG = "AutoSdk-VersionInfo";
    /**
     * This value is logged once, when the class is first initialized.
     */
    public static String mSdkVersion = "1.0.003";
    
    static {
        Log.d(TAG, "mSdkVersion: " + mSdkVersion);
    }
    
    public static void print() {
        // Calling this loads the class; the static block logs the version.
    }
}
