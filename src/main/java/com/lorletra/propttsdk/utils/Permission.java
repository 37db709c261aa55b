/*
 * Runtime permission helpers. checkPermission reports true below API 23 or when context is null,
 * and otherwise only when checkSelfPermission returns PERMISSION_GRANTED. getErrorMessage places
 * the permission name into a fixed message.
 */
package com.lorletra.propttsdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class Permission {

    /**
     * 퍼미션이 있는지 검사한다.
     */
    public static boolean checkPermission(Context context, String permission) {

        boolean isPermit = false;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // 6.0 미만이면 true 반환.
            isPermit = true;
        } else {
            if (context != null) {
                int permissionResult = context.checkSelfPermission(permission);
                if (permissionResult == PackageManager.PERMISSION_GRANTED) {
                    isPermit = true;
                }
            } else {
                isPermit = true;
            }
        }

        return isPermit;
    }

    public static String getErrorMessage(final String permission){
        // Passing android.permission.CAMERA, for example, yields a message naming that permission.
        return String.format("You should grant %s permission in more than android sdk 6.0",permission);
    }
}
