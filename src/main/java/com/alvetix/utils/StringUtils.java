package com.alvetix.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class StringUtils {

    /**
     * Two upper-case hex digits per byte, separated by spaces, for the logs: {0xAB, 0x05} gives
     * "AB 05". A null array gives "null".
     */
    public static String bytes2hex(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", bytes[i] & 0xFF));
        }
        return sb.toString();
    }

    /**
     * The versionName of this app's package.
     */
    public static String getVersionName(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }

    /**
     * True for null or "".
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
