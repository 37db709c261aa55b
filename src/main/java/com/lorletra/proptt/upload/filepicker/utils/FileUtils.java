package com.lorletra.proptt.upload.filepicker.utils;

import java.text.DecimalFormat;

public class FileUtils {
    /**
     * Formats a byte count as RootActivity.byteCalculation does, for example 1536 gives "1.5 KB"
     * and 0 gives "0 bytes".
     */
    public static String getReadableFileSize(int size) {
        String[] s = { "bytes", "KB", "MB", "GB" };
        if (size <= 0)
            return "0 " + s[0];
        // An int is below 1024^4, so idx is at most 3 and always indexes s; 1048576 gives idx 2.
        int idx = (int) Math.floor(Math.log(size) / Math.log(1024));
        return new DecimalFormat("#,###.##").format(size / Math.pow(1024, idx)) + " " + s[idx];
    }
}
