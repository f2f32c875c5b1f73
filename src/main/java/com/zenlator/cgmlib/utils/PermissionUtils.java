/*
 * Checks, through ContextCompat, the one runtime permission the SDK needs for Bluetooth, chosen by
 * Android version.
 */
package com.zenlator.cgmlib.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

public class PermissionUtils {

    /**
     * The Bluetooth permission: BLUETOOTH_CONNECT from Android 12 (API 31), fine location before.
     */
    public static boolean checkPermission(Context context) {
        // Before Android 12, coarse location alone does not count, and from Android 12 on,
        // location is not checked.
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? Manifest.permission.BLUETOOTH_CONNECT : Manifest.permission.ACCESS_FINE_LOCATION;
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
