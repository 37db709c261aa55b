/*
 * Both overloads forward to Log.d only while the static isEnabled is true and return 0 otherwise;
 * the tagless one uses an empty tag.
 */
package com.lorletra.propttsdk.utils;

import android.util.Log;

public class DLog {
    public static boolean isEnabled = false;

    public static int log(String message){
        if(isEnabled){
            return Log.d("", message);
        }
        return 0;
    }

    public static int log(String tag, String message){
        if(isEnabled){
            return Log.d(tag, message);
        }
        return 0;
    }
}
